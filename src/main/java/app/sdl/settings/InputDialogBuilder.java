/*
 * Wraps an EditText in an alert dialog, optionally restricted to numbers or an integer range. The
 * settings from setNumeric and setRange decide both the keyboard type applied in create and the
 * checks in validate. The dismiss listener installed in create can reopen the same dialog once
 * when pendingShow is set.
 */
package app.sdl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Single-line text dialog whose positive button goes to InputOkListener; input is checked only
 * after setNumeric or setRange.
 */
public abstract class InputDialogBuilder extends AlertDialog.Builder
{


  public EditText input;

  public AlertDialog dialog;

  /**
   * When true at dismissal, the dialog is shown again and the flag is cleared.
   */
  public boolean pendingShow;

  public boolean validateInput;

  public boolean decimalAllowed;

  public boolean signedAllowed;

  public boolean rangeEnabled;

  public int minValue;

  public int maxValue;




  public abstract void onInput(String input);


  public InputDialogBuilder(Context context, String title)
  {
    super(context);

    input = new EditText(context);
    if (title != null)
    {
      // The title argument fills the field as its starting text, with the cursor placed at the
      // end.
      input.setText(title);
      input.setSelection(input.length());
    }
    input.setMaxLines(1);
    setView(input);

    setPositiveButton("确定", new InputOkListener(this));
  }

  /**
   * Returns null for acceptable text, otherwise the message to show. A range needs an int:
   * setRange(1, 10) rejects "12" with the bounds message and rejects "1.5" or "" as a format
   * error. Without a range, an empty string passes.
   */
  public String validate(String input)
  {
    try
    {
      if (validateInput)
      {
        if (decimalAllowed)
        {
          // Accepts a comma as the decimal separator by rewriting it to a dot before parsing.
          input = input.replace(",", ".");
        }

        if (rangeEnabled)
        {
          int value = Integer.parseInt(input);
          if ((value < minValue)||(value > maxValue))
          {
            return "Value must be >=" + minValue + " and <=" + maxValue;
          }
        }
        else if (input.length() > 0)
        {
          // Without a range the text must still be a number; an empty one clears the value.
          if (decimalAllowed) Double.parseDouble(input); else Long.parseLong(input);
        }
      }
    }

    catch(NumberFormatException nfe)
    {
      return "Number format error";
    }

    return null;
  }


  /**
   * Leaves decimalAllowed and signedAllowed unchanged; calling setNumeric afterwards switches the
   * range check off again.
   */
  public AlertDialog.Builder setRange(int minValue, int maxValue)
  {
    validateInput = true;
    rangeEnabled = true;
    this.minValue = minValue;
    this.maxValue = maxValue;
    return this;
  }

  @Override
  public AlertDialog create()
  {
    if (validateInput)
    {
      // Without the signed flag, the keyboard offers no minus sign.
      int inputType = InputType.TYPE_CLASS_NUMBER;
      if (decimalAllowed)
      {
        inputType = InputType.TYPE_CLASS_NUMBER |
          InputType.TYPE_NUMBER_FLAG_DECIMAL;
      }
      if (signedAllowed)
      {
        inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
      }
      input.setInputType(inputType);
    }

    dialog = super.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        if (pendingShow)
        {
          pendingShow = false;
          InputDialogBuilder.this.dialog.show();
        }
      }
    });
    return dialog;
  }


  public AlertDialog.Builder setNumeric(boolean decimalAllowed,
                                        boolean signedAllowed) {
    validateInput = true;
    this.decimalAllowed = decimalAllowed;
    this.signedAllowed = signedAllowed;
    this.rangeEnabled = false;
    return this;
  }
}

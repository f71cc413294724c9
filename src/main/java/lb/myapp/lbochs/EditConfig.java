/*
 * Activity that either edits a configuration file or shows a help file as text, chosen by the
 * "viewType" extra. Both modes load the whole file with readFile. In edit mode the Save button's
 * listener leads to saveFile, which writes the text back and flags Lbochs for a refresh. While the
 * activity is paused other than by Back, and notifications are enabled, a keep-alive notification
 * service runs; it is stopped on resume or destroy.
 */
package lb.myapp.lbochs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.lanmetec.config.EditConfigClickListener;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class EditConfig extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressed = false;
        String viewType = getIntent().getStringExtra("viewType");
        // The "viewType" extra must be present. A value other than "config" or "help" leaves the
        // activity with no content view.
        if(viewType.equals("config")) {
            setContentView(R.layout.edit_config);
            setTitle(getTitle() + " - 当前配置");
            filePath = getIntent().getStringExtra("cfgFilePath");
            TextView txt = findViewById(R.id.editCfgFileName);
            txt.setText(filePath);
            Button btn = findViewById(R.id.editCfgSave);
            btn.setOnClickListener(new EditConfigClickListener(this));
            try {
                File f = new File(filePath);
                // A missing config file is created empty, so the editor opens blank instead of
                // failing in readFile.
                if(!f.exists()) {
                    f.createNewFile();
                }
                String text = readFile();
                if(text != null) {
                    EditText editText = findViewById(R.id.editCfgContent);
                    editText.setText(text);
                    // Scrolls to the first character, so a long file opens at its top.
                    editText.bringPointIntoView(0);
                }
            } catch(IOException ex) {
                showError(ex.getMessage());
            }
        }
        else if(viewType.equals("help")) {
            setContentView(R.layout.help_config);
            setTitle(getTitle() + " - 配置帮助");
            filePath = getIntent().getStringExtra("helpCfgFilePath");
            try {
                String text = readFile();
                if(text != null) {
                    TextView tf = findViewById(R.id.helpCfgContent);
                    tf.setText(text);
                    tf.bringPointIntoView(0);
                }
            } catch(IOException ex) {
                showError(ex.getMessage());
            }
        }
    }

    /**
     * Errors are modal and finish the activity once OK is tapped, so a failed load or save closes
     * the editor.
     */
    public final void showError(String message) {
        new AlertDialog.Builder(EditConfig.this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.iconsmall)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Reads the file named by filePath in 1024-character chunks until read returns -1. An empty
     * file yields "". An open or read failure propagates after the reader is closed.
     */
    public String readFile() throws IOException {
        String str = null;
        FileReader reader = null;
        try {
            File f = new File(filePath);
            reader = new FileReader(f);
            char[] input = new char[1024];

            StringBuffer strBuffer = new StringBuffer();
            int readSize = 0;
            do {
                readSize = reader.read(input, 0, 1024);
                if(readSize != -1) {
                    strBuffer.append(input, 0, readSize);
                }
            } while(readSize != -1);
            str = strBuffer.toString();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(Exception ex) {
                }
            }
        }
        return str;
    }

    /**
     * Static helper that receives the activity and replaces the whole file with the text of the
     * edit box.
     */
    public static void saveFile(EditConfig editConfig) {
        EditText tf = editConfig.findViewById(R.id.editCfgContent);
        String content = tf.getText().toString();
        FileWriter writer = null;
        try {
            File file = new File(editConfig.filePath);
            writer = new FileWriter(file);
            writer.write(content);
            // Closing flushes the text; a failure there is reported like a failed write.
            writer.close();

            Toast.makeText(editConfig.getApplicationContext(), "文件已保存", Toast.LENGTH_SHORT).show();
            // Set only after both the write and the close succeed, telling Lbochs that the
            // configuration changed.
            editConfig.lbochs.pendingRefresh = true;
        } catch(IOException ex) {
            editConfig.showError(ex.getMessage());
        } finally {
            if(writer != null) {
                try {
                    // After a successful close this second call has no effect, since Closeable
                    // specifies that closing an already closed stream does nothing.
                    writer.close();
                } catch(Exception ex) {
                }
            }
        }
    }

    /**
     * Taken from the Lbochs singleton when the activity object is constructed.
     */
    public Lbochs lbochs = Lbochs.getInstance();
    public String filePath;
    /**
     * True while this activity has started the keep-alive service, so the service is stopped at
     * most once per start.
     */
    public boolean serviceRunning;
    public boolean backPressed;

    @Override
    public void onDestroy() {
        if(serviceRunning) {
            stopService(new Intent(EditConfig.this, ActivityKeepAlive.class));
            serviceRunning = false;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving by Back, or with notifications turned off, starts no service.
        if(backPressed) return;
        if(!lbochs.useNotification) return;
        ActivityKeepAlive.setup(EditConfig.this, lbochs.getNotificationBitmap(), R.drawable.iconsmall, lbochs.getAppName(), "System paused - management");
        startService(new Intent(EditConfig.this, ActivityKeepAlive.class));
        serviceRunning = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(serviceRunning) {
            stopService(new Intent(EditConfig.this, ActivityKeepAlive.class));
            serviceRunning = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super, but still before the pause that finishing brings, so onPause sees it.
        backPressed = true;
    }
}

/*
 * Hosts a PC emulator in an Android activity built on the SDL settings framework. It loads stored
 * preferences and the emulator config file in setupSession, checks media image files, and supplies
 * the native library name and the command-line arguments. A tree of option menus is driven by the
 * open*Menu flags: onMenuItemSelected clears every flag, sets one and keeps the menu open, then
 * populateMenu builds that level, clears the flags and sets the parent level's flag. Leaf items
 * open dialogs that write through lanmetecConfig, settingsStore or JavaInterfaceLbochs, and many
 * set pendingRefresh. handleCommand reacts to numbered messages and shows or dismisses progress
 * dialogs. The lifecycle hooks start a keep-alive notification service on stop and stop it on
 * start.
 */
package lb.myapp.lbochs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.lanmetec.config.LanmetecConfig;
import app.lanmetec.config.CdromConfigDialog;
import app.lanmetec.config.ConfigFileListener;
import app.sdl.settings.ui.StartTimeSetListener;
import app.lanmetec.config.DiskConvertDialog;
import app.lanmetec.config.FloppyConfigDialog;
import app.lanmetec.config.FloppyCreateDialog;
import app.lanmetec.config.HardDriveDialog;
import app.lanmetec.config.HdCreateDialog;
import app.sdl.settings.ui.ActivityCancelHandler;
import app.lanmetec.config.MemoryOption;
import app.lanmetec.config.SharedDiskDialog;
import app.lanmetec.config.ShortcutCreator;
import app.lanmetec.config.VMediaListener;
import app.lanmetec.config.VideoOption;
import app.keyboard.KeyboardController;
import app.keyboard.ShowKeyboardTask;
import app.sdl.settings.AssetInstaller;
import app.sdl.settings.ConfigCommand;
import app.sdl.settings.DateTimeSetListener;
import app.sdl.settings.DialogHelper;
import app.sdl.settings.FilePicker;
import app.sdl.settings.InputDialogBuilder;
import app.sdl.settings.ItemPickerDialog;
import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.MapEditDialog;
import app.sdl.settings.MultiChoiceDialog;
import app.sdl.settings.OptionsMenu;
import app.sdl.settings.NumberPickerDialog;
import app.sdl.settings.SdlSettingsActivity;
import app.sdl.settings.SettingsStore;
import app.sdl.settings.WebDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lb.myapp.JavaInterface;
import lb.myapp.SDLActivityExtItf;
import lb.myapp.ValidityItf;

import org.libsdl.app.SDLActivity;

public class Lbochs extends SdlSettingsActivity {
    /**
     * Read from the package info in onCreate, or "1.0" when the package is not found. It is passed
     * to the AssetInstaller constructor and shown in the About dialog title.
     */
    public String versionName;
    public AssetInstaller assetInstaller;
    public String appName;
    /**
     * Shown by runFileTask while a CommandThread runs. The thread receives this activity, so it
     * can reach this dialog.
     */
    public ProgressDialog loadingDialog;
    /**
     * The .bxrc file passed to the native side after "-f". onCreate sets it to the default path.
     * setupSession replaces it with getConfigFilePath and falls back to the default path, and
     * saves that choice, when the file does not exist.
     */
    public String configPath;
    /**
     * Directory part of the config file path, ending in "/". It is the starting folder of the
     * config file picker (999155), and relative names typed into the shortcut dialog are resolved
     * against it.
     */
    public String configDir;
    /**
     * Base folder for relative image paths, used by toAbsolutePath and toRelativePath and passed
     * to JavaInterface.setAppWorkDir. The value comes from the stored "workingDir" setting, then
     * the intent extra, then the config directory. The picker in case 999160 always stores it with
     * a trailing "/", so plain concatenation works.
     */
    public String workingDir;
    public String defaultConfigPath;
    /**
     * Set in setupSession to workingDir followed by appName. The suspend item creates this
     * directory before calling saveSimState. getArguments adds "-r" with this path whenever it
     * exists.
     */
    public String savedStatePath;
    /**
     * Created in setupSession after the surface pointer icon is set. Its enabled flag follows the
     * pointer visibility set in setPointerVisible.
     */
    public KeyboardController keyboardView;
    /**
     * Tracks whether the on-screen PC keyboard is shown. refreshKeyboard uses it to decide between
     * a delayed re-show and a first show after a layout change.
     */
    public boolean keyboardShown;
    /**
     * Saved as "fullKeypad" and pushed to the native side with setDefaultKeypad both at session
     * setup and on every toggle.
     */
    public boolean fullKeypad;
    // IPS display available in the status bar
    public boolean statusBarSupported;
    /**
     * Set in initializeAsync when a lbochs.bxrc already existed in the external files folder
     * before the bundled one was installed. setupSession then shows a warning toast.
     */
    public boolean oldConfigRenamed;
    /**
     * Saved as "fastKeybLand". When true, a long Back press calls onBackPressed and a short Back
     * press toggles the keyboard, but only in portrait or with the PC keyboard off.
     */
    public boolean longPressBackMenu;
    /**
     * Becomes true only in handleCommand case 101. Before that, configuration changes do not
     * refresh the keyboard and onStop neither posts a notification nor pauses the native side.
     */
    public boolean started;
    /**
     * Replaced by a new Handler each time a save, restore or file-task progress dialog is shown.
     * The dismissal in handleCommand cases 110 and 112 is posted through it.
     */
    public Handler handler;
    /**
     * Non-null while a save or restore progress dialog is on screen. The dismissal in
     * handleCommand sets it back to null. onStop skips the notification while it is set, unless
     * the app runs in the background.
     */
    public ProgressDialog saveProgressDialog;
    /**
     * Built once by getNotificationBitmap and reused for every later notification.
     */
    public Bitmap notificationBitmap;
    /**
     * Set just before EditConfig is started. While set, pauseOnStop returns false. The next onStop
     * clears it instead of pausing, so returning from the editor does not pause emulation.
     */
    public boolean editorLaunched;
    public boolean keepAliveStarted;
    /**
     * Total device RAM in MiB (totalMem divided by 1048576). It picks the default guest RAM in
     * initializeAsync, and at 1024 or less it disables the disk conversion menu item.
     */
    public long totalMemMb;
    public LanmetecConfig lanmetecConfig;
    /**
     * Read from the "shortcut" intent extra only on a fresh start. When the activity is recreated
     * from a saved Bundle, this and launchedFromIntent are forced to false.
     */
    public boolean shortcutLaunch;
    /**
     * Read from the "launched" intent extra on a fresh start. When true, many choices come from
     * intent extras: CPU, config path, app name, working directory and notification icon. Several
     * pickers are then limited to the value already configured.
     */
    public boolean launchedFromIntent;
    /**
     * Result of JavaInterfaceLbochs.mtEnabled at session setup. It decides whether the threading
     * item appears and whether threadMode is read from the config.
     */
    public boolean multiThreadSupported;
    /**
     * Set by needsInitialization on a new version or a changed ABI. initializeAsync then copies
     * the two base files into the internal files folder and resets the saved config path.
     */
    public boolean assetsCopyPending=false;
    public boolean useQwerty=true;
    public boolean useQwertyWindow=true;
    public boolean showStatusBar=true;
    public boolean showIps=true;
    public boolean useNotification=true;
    /**
     * Mixer volume stored as 0 to 128. The picker in case 999170 works in steps of 16, so 8 maps
     * to 128. A value of 0 triggers a warning toast at session setup.
     */
    public int sdlMixerVolume=128;
    /**
     * Pushed to setScreenAR43 at session setup and toggled in case 999172.
     */
    public boolean fixAr43=true;
    /**
     * Set with assetsCopyPending. It makes initializeAsync install the disk images and the config
     * into external storage and apply the default guest RAM.
     */
    public boolean extrasInstalled=false;
    /**
     * The only clock sync values offered. setupSession replaces any other configured value with
     * "realtime & rtcsync".
     */
    public String[] syncModes={"slowdown", "realtime", "realtime & rtcsync", "both", "both & rtcsync"};
    /**
     * Starts true. On API 26 and later, onCreate replaces it with ShortcutManager's pin-shortcut
     * support, and the create-shortcut item is shown only when it is true.
     */
    public boolean shortcutSupported=true;
    /**
     * Starts as ST. It is replaced by the config's threading mode only when multiThreadSupported.
     * onDestroy checks it before resuming a paused native side.
     */
    public ThreadMode threadMode=ThreadMode.ST;
    /**
     * Menu level flags. Every path that sets one first calls resetMenuState, so at most one is set
     * when populateMenu runs. After a level is built, its own flag is cleared and its parent's
     * flag is set. The main and run levels leave no flag set, so the next build without a new
     * selection is the root menu.
     */
    public boolean openMainMenu=false;
    public boolean openInputMenu=false;
    public boolean openDisplayMenu=false;
    public boolean openDrivesMenu=false;
    public boolean openDiskMenu=false;
    public boolean openVideoMenu=false;
    public boolean openSoundMenu=false;
    public boolean openConfigMenu=false;
    public boolean openMoreConfigMenu=false;
    public boolean openManualConfigMenu=false;
    public boolean openSettingsMenu=false;
    public boolean openInputDeviceMenu=false;
    public boolean openRunMenu=false;
    public boolean openNetworkMenu=false;
    public boolean openCpuMenu=false;
    public boolean openBiosMenu=false;
    public boolean openPortsMenu=false;

    @Override 
    public void setPointerVisible(boolean arg){
        // Showing the pointer also enables the PC keyboard controller, and hiding it disables the
        // controller, so both follow the same switch.
        pointerIconVisible=arg;
        SDLActivity.getSurface().setPointerIcon(getSDLPointerIcon());
        keyboardView.enabled=arg;
    }  

    @Override 
    public void toggleKeyboard(){
       //if pc keyboard disabled toggle software keyboard
        if(!isQwertyEnabled()){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            return;
        }
        // With the PC keyboard enabled, the controller's own view visibility decides the
        // direction. keyboardShown is updated to match, because refreshKeyboard relies on it after
        // layout changes.
        if(keyboardView.keyboardView.getVisibility()==View.VISIBLE){
            keyboardView.hideKeyboard();
            this.keyboardShown=false;
        }
        else{
            showKeyboard();
            this.keyboardShown=true;
        }
    }  

    @Override 
    public void initializeAsync(){
        // Order matters here: the base files go into the internal files folder before the
        // remembered config path is reset to the default. Otherwise the saved path could point to
        // a config that no longer exists.
        if(assetsCopyPending){
            AssetInstaller installer=assetInstaller;
            String[] names={"bios.zip","bxrc.txt"};
            installer.destDir=installer.context.getFilesDir().getAbsolutePath();
            for(int i=0;i<2;i++) installer.installFile(names[i]);
            saveConfigFile(defaultConfigPath);
        }
        // The source archive is installed on every initialization, not only when extras are
        // pending.
        assetInstaller.install(new String[]{"lanmetec_src.tgz"});
        if(extrasInstalled){ 
            // The images go beside the default config, whose folder is the working dir that
            // resolves the names it gives them.
            assetInstaller.installExternal=true;
            assetInstaller.install(new String[]{"FREEDOS.FD","CDROM.ISO"});
            assetInstaller.equalAssets=false;
            assetInstaller.install(new String[]{"LBOCHS.HD","DISKFAT"});
            // oldConfigRenamed is decided before lbochs.bxrc is installed, so it records whether
            // the file already existed.
            String configPathTmp=assetInstaller.context.getExternalFilesDir(null).getAbsolutePath()+"/lbochs.bxrc";
            if(assetInstaller.installExternal&&configPathTmp.endsWith(".zip"))
                configPathTmp=configPathTmp.substring(0,configPathTmp.lastIndexOf(".zip"));
            oldConfigRenamed=new File(configPathTmp).exists();
            assetInstaller.install(new String[]{"lbochs.bxrc"});
            String defaultRam;
            // Default guest RAM follows host RAM. For example, 3719 MiB gives "256" and 1500 MiB
            // gives "128". Exactly 1024 MiB fails both strict comparisons and gives "64".
            if(totalMemMb>2048L) defaultRam="256";
            else if(totalMemMb>1024L) defaultRam="128";
            else defaultRam="64";
            // MemoryOption.findAll writes the chosen size into the config. Any failure is reported
            // through showError and initialization continues.
            ConfigCommand command=new MemoryOption(lanmetecConfig,defaultRam);
            try{
                command.findAll();
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onPrepareForPip(){
        // Only acts when the status bar is shown. onLeavePip makes the same call under the same
        // condition, so entering and leaving picture-in-picture toggle the screen an even number
        // of times.
        if(showStatusBar) JavaInterfaceLbochs.toggleScreen();
    }

    public String getAboutText(){
        // The extra line is added only when ValidityItf.getD returns a non-empty string. The port
        // message is added only for intent launches, taken from the "about" extra.
        final String betaExpiry=ValidityItf.getD().length()>0?"\nBeta version expires on "+ValidityItf.getD():"";
        final String portMsg=launchedFromIntent?"\n"+getIntent().getStringExtra("about"):"";
        return "Host CPU type: "+ValidityItf.getCurrentABI()+betaExpiry
            +"\n\nThanks to:\n"
            +"SDL (libsdl.org)\n"
            +"Lanmetec (lanmetec.sourceforge.net)\n"
            +"DosBox (dosbox.com)\n"
            +"FreeDOS (freedos.org)\n"
            +"Free icons authors (iconarchive.com)"
            +portMsg+"\n\nPorting by Alex T.";
    }

    public String getCpuModel(){
        // Precedence is the intent's "CPU" extra for intent and shortcut launches, then the stored
        // "cpu" setting, then "686". getLibraries appends this value to the native library name,
        // so a change applies only on the next start.
        if(launchedFromIntent||shortcutLaunch){
            final String cpuModel=getIntent().getStringExtra("CPU");
            if(cpuModel!=null) return cpuModel;
        }
        if(settingsStore.properties==null) settingsStore.load();
        final String cpuModel=settingsStore.properties.getProperty("cpu");
        return cpuModel!=null?cpuModel:"686";
    }
     
    // 获取工作目录
    public String getWorkingDirectory(){ 
        // Precedence differs from getCpuModel: the stored "workingDir" setting wins over the
        // intent extra. If neither is present, the folder of the config file is used.
        if(settingsStore.properties==null) settingsStore.load();
        final String workingDirectory=settingsStore.properties.getProperty("workingDir");
        if(workingDirectory!=null) return workingDirectory;
        if(this.launchedFromIntent){
            final String sdDirectory=getIntent().getStringExtra("workingDirPath");
            if(sdDirectory!=null) return sdDirectory;
        }
        return getConfigDirectory();
    }

    // 显示用户手册
    public void showManual(){
        try{
            // URL construction can only fail with MalformedURLException for this literal. The
            // dialog loads the page itself.
            final URL manualURL= new URL("http://lanmetec.sourceforge.net/doc/docbook/user/index.html");
            new WebDialog(this,"Bochs用户指南",manualURL).show();
        }catch(final MalformedURLException exc){
            toaster.showMessage(exc.getMessage(),null);
        }
    }

    public void showParallelPorts(){
        // switchMap always starts with "ENABLED" holding the plugin state. parport1 and parport2
        // are added only when the plugin is enabled. Otherwise both maps stay without port entries
        // and the dialog shows the plugin switch alone.
        final boolean enabled=lanmetecConfig.isPluginEnabled("parallel",false);
        final Map<String,String> portTemplate=new LinkedHashMap<>();
        portTemplate.put("file", null);
        final Map<String, Boolean> switchMap = new LinkedHashMap<>();
        final Map<String,Map<String,String>>portsMap=new LinkedHashMap<>();
        switchMap.put("ENABLED", enabled);
        for(int i=1;enabled&&i<=2;i++){
            final String port="parport"+i;
            Map<String,String> section=lanmetecConfig.getSection(port);
            if(section!=null){
                // The "enabled" key is taken out of the section before it reaches the dialog, so only
                // the port fields are listed. Ports are read only while the plugin is enabled, and
                // absent ones get a copy of the template with null values.
                final Boolean portEnabled="1".equals(section.get("enabled"));
                section.remove("enabled");
                if(section.get("file")==null) section.put("file", null);
                switchMap.put(port, portEnabled);
            }
            else{
                switchMap.put(port, Boolean.FALSE);
                section=new LinkedHashMap<>(portTemplate);
            }
            portsMap.put(port,section);
        }
        // The same switchMap is given to the constructor and to setItems, so switch changes made
        // in the dialog are seen by ParallelSettings through that shared map.
        final ParallelSettings  parSettings=new ParallelSettings(this,this,switchMap,portsMap);
        parSettings.setItems(switchMap);
        parSettings.setTitle(appName +" - 并行端口");
        parSettings.setIcon(R.drawable.port);
        parSettings.show();
    }

    public void showSerialPorts(){
        // Same layout as showParallelPorts but for com1 to com4. Each section is guaranteed to
        // have "mode" and "dev" keys, possibly with null values, so the dialog always lists both
        // fields.
        final boolean enabled=lanmetecConfig.isPluginEnabled("serial",false);
        final Map<String,String> portTemplate=new LinkedHashMap<>();
        portTemplate.put("mode", null);
        portTemplate.put("dev", null);
        final Map<String, Boolean>switchMap = new LinkedHashMap<>();
        final Map<String,Map<String,String>>portsMap=new LinkedHashMap<>();
        switchMap.put("ENABLED", enabled);
        for(int i=1;enabled&&i<=4;i++){
            final String port="com"+i;
            Map<String,String>section=lanmetecConfig.getSection(port);
            if(section!=null){
                final Boolean portEnabled="1".equals(section.get("enabled"));
                section.remove("enabled");
                if(section.get("mode")==null) section.put("mode", null);
                if(section.get("dev")==null) section.put("dev", null);
                switchMap.put(port, portEnabled);
            }
            else{
                switchMap.put(port, Boolean.FALSE);
                section=new LinkedHashMap<>(portTemplate);
            }
            portsMap.put(port,section);
        }
        final SerialSettings  serSettings=new SerialSettings(this,this,switchMap,portsMap);
        serSettings.setItems(switchMap);
        serSettings.setTitle(appName+" - 串行端口");
        serSettings.setIcon(R.drawable.port);
        serSettings.show();
    }

    @Override
    public boolean onMenuItemSelected(final OptionsMenu menu,final OptionsMenu.MenuItem item){
        final int itemId=item.id;
        switch(itemId){
          // Submenu entries clear every flag first, so no stale level can win in populateMenu,
          // which tests the flags in a fixed order.
          case 999100:
            resetMenuState();
            openMainMenu=true;
            menu.keepOpen=true;
            return true;
          case 999101:
            // For checkable items, item.checked already holds the state the user chose. The native
            // toggle flips the display and the field copies the checked state, so both stay in
            // step as long as they agreed before.
            JavaInterfaceLbochs.toggleScreen();
            showStatusBar=item.checked;
            this.settingsStore.put("showSB",Boolean.toString(showStatusBar));
            return false;
          case 999102:
            JavaInterfaceLbochs.toggleShowIps();
            showIps=item.checked;
            settingsStore.put("showIPS",Boolean.toString(showIps));
            return false;
          case 999103:
            JavaInterfaceLbochs.toggleShowIpsPerc();
            // The stored "ipsperc" option is inverted from its current value, not taken from
            // item.checked. It therefore stays in step with the native toggle only while both
            // start in agreement.
            lanmetecConfig.setDisplayLibraryOption("ipsperc",!lanmetecConfig.isDisplayLibraryOption("ipsperc"));
            return false;
          case 999104:
            // Windowed and full-screen modes keep separate PC keyboard preferences. Turning either
            // off hides the keyboard at once and clears keyboardShown.
            if(isInWindowedMode()){
                useQwertyWindow=item.checked;
                if(!useQwertyWindow){keyboardView.hideKeyboard();keyboardShown=false;}
                settingsStore.put("useQwertyWindow", Boolean.toString(useQwertyWindow));
            }
            else{
                useQwerty=item.checked;
                toaster.showToast("PC键盘"+(useQwerty?"启用":"disabled"),false,-1,-1);
                if(!useQwerty){keyboardView.hideKeyboard();keyboardShown=false;}
                settingsStore.put("useQwerty", Boolean.toString(useQwerty));
            }
            return false;
          case 999105:
            // The keypad mode is flipped inline, passed to the native side and saved. The zoom is
            // then reset and the screen repainted, so the new keypad layout takes effect without a
            // restart.
            JavaInterfaceLbochs.setDefaultKeypad(fullKeypad=!fullKeypad);
            this.settingsStore.put("fullKeypad",Boolean.toString(fullKeypad));
            SDLActivityExtItf.setZoomFactor(0f,0f);
            SDLActivityExtItf.repaintScreen();
            return false;
          case 999106:
            longPressBackMenu=!longPressBackMenu;
            settingsStore.put("fastKeybLand",Boolean.toString(longPressBackMenu));
            if(longPressBackMenu) toaster.showToast("长按返回键打开菜单",false,-1,-1);
            return false;
          case 999107:
            resetMenuState();
            openDrivesMenu=true;
            menu.keepOpen=true;
            return true;
          case 999108:
            resetMenuState();
            openDiskMenu=true;
            menu.keepOpen=true;
            return true;
          case 999109:
            // Building the dialog is all these cases do; each dialog object receives only the
            // activity, plus a flag for the two hard disk slots.
            new FloppyConfigDialog(this);
            return false;
          case 999110:
            new CdromConfigDialog(this);
            return false;
          case 999111:
            new HardDriveDialog(this,true);
            return false;
          case 999112:
            new HardDriveDialog(this,false);
            return false;
          case 999113:
            new FloppyCreateDialog(this);
            return false;
          case 999114:
            new HdCreateDialog(this);
            return false;
          case 999115:
            new DiskConvertDialog(this);
            return false;
          case 999116:
            new SharedDiskDialog(this);
            return false;
          case 999117:
            resetMenuState();
            openConfigMenu=true;
            menu.keepOpen=true;
            return true;
          case 999118:
            resetMenuState();
            openMoreConfigMenu=true;
            menu.keepOpen=true;
            return true;
          case 999119:
            resetMenuState();
            openManualConfigMenu=true;
            menu.keepOpen=true;
            return true;
          case 999120:{
            // The title gets " (Beta)" when ValidityItf.getD is non-empty, and the app name for
            // intent launches.
            String aboutTitle=this.getResources().getString(R.string.app_name)+" "+this.versionName;
            if(ValidityItf.getD().length()>0) aboutTitle+=" (Beta)";
            if(this.launchedFromIntent) aboutTitle+=" - "+appName;
            new AlertDialog.Builder(this)
                .setTitle(aboutTitle)
                .setIcon(R.drawable.iconsmall)
                .setMessage(getAboutText())
                .show();
            return false;
          }
          case 999121:
            resetMenuState();
            openRunMenu=true;
            menu.keepOpen=true;
            return true;
          case 999122:{
            // The orientation is locked while the state is saved, so a rotation cannot recreate
            // the activity mid-save. handleCommand case 110 or 112 later dismisses the dialog and
            // unlocks the orientation through the fresh handler made here.
            lockOrientation(true);
            handler=new Handler();
            saveProgressDialog=ProgressDialog.show(this,appName,"保存中...");
            File dir=new File(savedStatePath);
            if(!dir.exists()) dir.mkdirs();
            JavaInterfaceLbochs.saveSimState(savedStatePath);
            resetMenuState();
            menu.keepOpen=false;
            return true;
          }
          case 999123:
            resetMenuState();
            menu.keepOpen=false;
            // 999123 sits under the hard reset label and passes true. 999124 sits under the soft
            // reset label and passes false.
            JavaInterfaceLbochs.reset(true);
            return true;
          case 999124:
            resetMenuState();
            menu.keepOpen=false;
            JavaInterfaceLbochs.reset(false);
            return true;
          case 999125:
            resetMenuState();
            menu.keepOpen=false;
            SDLActivityExtItf.takeScreenshot();
            return true;
          // The stored IPS value is converted to whole MIPS for the dialog. "40M" gives
          // 40×1000000/1000000 = 40. "40000K" gives 40000×1000/1000000 = 40. A bare "40000000"
          // uses factor 1 and also gives 40. A missing cpu section shows -1.
          case 999127:{
            int ips;
            try{
                Map<String,String>cpuTable=lanmetecConfig.config.getSectionMap("cpu");
                String ipsValue=cpuTable.get("ips");
                int factor=1000;
                int unitPos=ipsValue.indexOf("M");
                if(unitPos==-1){
                    unitPos=ipsValue.indexOf("K");
                    if(unitPos==-1) factor=1;
                }
                else factor=1000000;
                ips=Integer.parseInt(unitPos!=-1?ipsValue.substring(0,unitPos):ipsValue)*factor/1000000;
            }catch(final ConfigCommand.ConfigException exc){
                ips=-1;
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
                ips=-1;
            }
            // The dialog starts with the MIPS value as text. After an input, pendingRefresh is set
            // even when the write failed.
            InputDialogBuilder ipsDialog=new InputDialogBuilder(this,""+ips){
                @Override
                public void onInput(String input){
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    int val=Integer.parseInt(input);
                    try{
                        config.config.getSectionMap("cpu");
                        // The value is always written back with an "M" suffix, so a "K" or bare
                        // form in the config is replaced. parseInt relies on validate taking
                        // only digits.
                        config.config.setConfigValue("cpu","ips",val+"M",null);
                    }catch(final ConfigCommand.ConfigException exc){
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                    Lbochs.this.pendingRefresh=true;
                }

                @Override
                public String validate(String input){
                    // Only a whole number of MIPS is written.
                    if(!input.matches("\\d+")) return "Number format error";
                    return super.validate(input);
                }
            };
            ipsDialog.setNumeric(false, false);
            ipsDialog.setTitle("CPU IPS");
            ipsDialog.setMessage("MIPS");
            ipsDialog.setIcon(R.drawable.ips_set);
            ipsDialog.show();
            return false;
          }
          case 999128:{
            // Picking the current mode does nothing. Any other pick is written with setClockSync
            // and flags a refresh.
            final String clockSync=lanmetecConfig.getClockSync();
            ItemPickerDialog cspDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(choice.equals(clockSync)) return;
                    Lbochs.this.lanmetecConfig.setClockSync(choice);
                    Lbochs.this.pendingRefresh=true;
                }
            };
            cspDialog.setChoices(syncModes,null,clockSync);
            cspDialog.setTitle("时钟同步方法");
            cspDialog.setIcon(R.drawable.sync_set);
            cspDialog.show();
            return false;
          }
          case 999129:{
            String bootDate;
            try{
                Map<String,String>clockTable=lanmetecConfig.config.getSectionMap("clock");
                String time0=clockTable.get("time0");
                if(time0!=null&&time0.length()!=0) bootDate=lanmetecConfig.unquote(time0);
                else bootDate="local";
            }catch(final ConfigCommand.ConfigException exc){
                bootDate=null;
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
                bootDate=null;
            }
            // The third choice is either the stored custom start date or the "CUSTOM (...)"
            // placeholder. Any choice except "local" and "utc", including an existing custom date,
            // opens a date picker. StartTimeSetListener formats the result with the US-locale
            // pattern shown.
            if(bootDate!=null) bootDate=bootDate.trim();
            String[]dateChoices;
            ArrayList<String> dateArray=new ArrayList<>();
            dateArray.add("local");
            dateArray.add("utc");
            if(bootDate!=null&&!bootDate.equals("local")&&!bootDate.equals("utc")) dateArray.add(bootDate);
            else dateArray.add("CUSTOM (...)");
            dateChoices=dateArray.toArray(new String[0]);
            ItemPickerDialog bdDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(!choice.equals("local")&&!choice.equals("utc")){
                        Lbochs activity=Lbochs.this;
                        SimpleDateFormat format=new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy",Locale.US);
                        DateTimeSetListener listener=new StartTimeSetListener(activity,activity,format);
                        new DatePickerDialog(listener.context,listener,listener.year,listener.month,listener.dayOfMonth).show();
                    }
                    else Lbochs.this.lanmetecConfig.setClockTime(choice);
                }
            };
            bdDialog.setChoices(dateChoices,null,bootDate);
            bdDialog.setTitle("启动日期/时间");
            bdDialog.setIcon(R.drawable.calendar);
            bdDialog.show();
            return false;
          }
          case 999130:{
            String memSize;
            try{
                // The current guest RAM fills the input. A ConfigException leaves it null without
                // an error message, while any other exception is shown.
                memSize=lanmetecConfig.config.getConfigValue("memory", "guest");
            }catch(final ConfigCommand.ConfigException exc){
                memSize=null;
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
                memSize=null;
            }
            InputDialogBuilder memDialog=new InputDialogBuilder(this,memSize){
                @Override
                public void onInput(String input){
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    ConfigCommand command=new MemoryOption(config,input);
                    try{
                        command.findAll();
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                    Lbochs.this.pendingRefresh=true;
                }
            };
            // The upper limit is 4096 MB only on the "ARM-64" and "X86-64" ABIs, and 2048 MB on
            // all others.
            memDialog.setRange(1, !ValidityItf.getCurrentABI().equals("ARM-64")
                    &&!ValidityItf.getCurrentABI().equals("X86-64")?2048:4096);
            memDialog.setTitle("RAM");
            memDialog.setMessage("MB");
            memDialog.setIcon(R.drawable.ram);
            memDialog.show();
            return false;
          }
          case 999131:{
            String boot;
            try{
                boot=lanmetecConfig.config.findSection("boot");
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
                boot=null;
            }
            // A missing boot line is treated as empty, so all three boxes start unchecked. Each
            // box is checked by a substring test on the boot line.
            if(boot==null) boot="";
            boot=boot.trim();
            
            final LinkedHashMap<String,Boolean>values=new LinkedHashMap<>();
            values.put("floppy", boot.contains("floppy"));
            values.put("cdrom", boot.contains("cdrom"));
            values.put("disk", boot.contains("disk"));
            MultiChoiceDialog bsDialog=new MultiChoiceDialog(this){
                @Override
                public void onChoices(Map<String,Boolean>results){
                    // The results are merged into values, so any key the dialog does not return
                    // keeps its first state. The new sequence is always in the fixed order floppy,
                    // cdrom, disk, whatever the order before. For example, floppy and disk checked
                    // gives "floppy,disk", and none checked gives an empty line.
                    for(String key: results.keySet()) values.put(key,results.get(key));
                    String newSeq="";
                    if(values.get("floppy")) newSeq+="floppy";
                    if(values.get("cdrom")) newSeq+=(newSeq.length()>0?",":"")+"cdrom";
                    if(values.get("disk")) newSeq+=(newSeq.length()>0?",":"")+"disk";
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    try{
                        config.config.addConfigLine("boot",newSeq,"clock");
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                }

                @Override
                public void onChoiceChanged(String key,boolean value){}
            };
            bsDialog.setItems(values);
            bsDialog.setTitle("启动顺序");
            bsDialog.setIcon(R.drawable.boot_order);
            bsDialog.show();
            return false;
          }
          case 999132:
            // A checked item selects MT and an unchecked one ST. threadMode itself is only read
            // from the config in setupSession.
            lanmetecConfig.setThreading(item.checked?ThreadMode.MT:ThreadMode.ST);
            pendingRefresh=true;
            return false;
          case 999133:
            useNotification=item.checked;
            settingsStore.put("useNotification", Boolean.toString(useNotification));
            return false;
          case 999134:
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            return true;
          case 999135:
            resetMenuState();
            openInputDeviceMenu=true;
            menu.keepOpen=true;
            return true;
          case 999136:
            resetMenuState();
            openCpuMenu=true;
            menu.keepOpen=true;
            return true;
          case 999137:
            resetMenuState();
            openBiosMenu=true;
            menu.keepOpen=true;
            return true;
          case 999138:{
            // The list is every CPU level, or only the intent's CPU for intent and shortcut
            // launches. A changed level is saved as "cpu" and applied with its default model.
            // Because the native library name depends on it, the toast says it takes effect on the
            // next app start.
            String cpuGeneric=getCpuModel();
            ArrayList<String>cpuArray=new ArrayList<>();
            addCpuOptions(cpuArray); 
            String levels[]=cpuArray.toArray(new String[0]);
            ItemPickerDialog cmDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                	Lbochs activity=Lbochs.this;
                	if(!activity.getCpuModel().equals(choice)){
                		activity.settingsStore.put("cpu", choice);
                        LanmetecConfig config=activity.lanmetecConfig;
                		config.applyCpu(choice,config.getDefaultCpuModel(choice));
                	}
                    activity.pendingRefresh=true;
                	activity.resetMenuState();
                	activity.openCpuMenu=true;
                    // The CPU flag is set before reopen, so the menu comes back at the CPU level
                    // rather than the root.
                    menu.reopen(true);
                    activity.toaster.showToast("CPU will be a "+choice+" on next app start.", true, Color.YELLOW, Color.BLACK);
                }
            };
            cmDialog.setChoices(levels,null,cpuGeneric);
            cmDialog.setTitle("CPU级别");
            cmDialog.setIcon(R.drawable.cpu);
            cmDialog.show();
            return false;
          }
          case 999139:{
            String cpuModel=this.getCpuModel();
            // Offers only the models valid for the current level. With none available, the item
            // does nothing. applyCpu gets null as the level, so only the model changes.
            String[]children=lanmetecConfig.getCpuModelsFor(cpuModel);
            if(children.length==0) return false; 
            final String currentModel=lanmetecConfig.getCpuModel();
            final ItemPickerDialog cm2Dialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                	if(choice.equals(currentModel)) return;
                	Lbochs.this.lanmetecConfig.applyCpu(null, choice);
                    Lbochs activity=Lbochs.this;
                    activity.pendingRefresh=true;
                	activity.resetMenuState();
                	Lbochs.this.openCpuMenu=true;
                    menu.reopen(true);
                }
            };
            cm2Dialog.setChoices(children,null,currentModel);
            cm2Dialog.setTitle("CPU型号");
            cm2Dialog.setIcon(R.drawable.cpu);
            cm2Dialog.show();
            return false;
          }
          case 999140:{
            final boolean limit=item.checked;
            try{
                // "1" or "0" follows the checkbox. A ConfigException is ignored silently, and any
                // other error is shown.
                lanmetecConfig.config.setConfigValue("cpu","cpuid_limit_winnt",limit?"1":"0",null);
            }catch(final ConfigCommand.ConfigException exc){
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
            }
            pendingRefresh=true; 
            return false;
          }
          case 999141:{
            final LinkedHashMap<String,String>biosMap=new LinkedHashMap<String, String>();
            // fillBiosMap fills label-to-image entries and returns the label of the current image,
            // which becomes the preselected choice. The boolean selects the VGA list (true) or the
            // system BIOS list (false).
            final String biosKey=lanmetecConfig.fillBiosMap(biosMap,false);
            ItemPickerDialog chbDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(choice.startsWith("CUSTOM")){
                    	// A CUSTOM choice opens a file picker at workingDir and stores the picked
                    	// file as a path relative to it. Re-picking the current label does
                    	// nothing.
                    	final FilePicker filePicker=new FilePicker(Lbochs.this,new File(Lbochs.this.workingDir));
                    	filePicker.listener=new FilePicker.FileSelectedListener(){
                            @Override
                    		public void onFileSelected(final File file){
                    			final String imgPath=filePicker.getRelativePath(file);
                    			Lbochs.this.lanmetecConfig.setRomImage(imgPath);
                    			Lbochs.this.pendingRefresh=true;
                    		}
                    	};
                    	filePicker.show();
                    }
                    else{
                        if(choice.equals(biosKey)) return;
                    	String imgPath=biosMap.get(choice);
                    	Lbochs.this.lanmetecConfig.setRomImage(imgPath);
                        Lbochs.this.pendingRefresh=true;
                    }
                }
            };
            chbDialog.setChoices(biosMap.keySet().toArray(new String[0]),null,biosKey);
            chbDialog.setTitle("BIOS");
            chbDialog.setIcon(R.drawable.chip);
            chbDialog.show();
            return false;
          }
          case 999142:{
            final LinkedHashMap<String,String>vgaMap=new LinkedHashMap<String, String>();
            final String biosKey=lanmetecConfig.fillBiosMap(vgaMap,true);
            ItemPickerDialog chvDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                	if(choice.startsWith("CUSTOM")){
                    	final FilePicker filePicker=new FilePicker(Lbochs.this,new File(Lbochs.this.workingDir));
                    	filePicker.listener=new FilePicker.FileSelectedListener(){
                            @Override
                    		public void onFileSelected(final File file){
                    			final String imgPath=filePicker.getRelativePath(file);
                    			Lbochs.this.lanmetecConfig.setVgaRomImage(imgPath);
                    			Lbochs.this.pendingRefresh=true;
                    		}
                    	};
                    	filePicker.show();
                    }
                	else{
                        if(choice.equals(biosKey)) return;
                        String imgPath=vgaMap.get(choice);
                    	Lbochs.this.lanmetecConfig.setVgaRomImage(imgPath);
                        Lbochs.this.pendingRefresh=true;
                	}
                }
            };
            chvDialog.setChoices(vgaMap.keySet().toArray(new String[0]),null,biosKey);
            chvDialog.setTitle("BIOS （显示）");
            chvDialog.setIcon(R.drawable.chip);
            chvDialog.show();
            return false;
          }
          case 999143:{
            String mName;
            try{
                // Config mouse types map to display labels. An unknown or missing type leaves no
                // preselection, and the chosen label is passed unchanged to setMouse.
                String mouseType=lanmetecConfig.config.getConfigValue("mouse","type");
                if(mouseType!=null){
                    if(mouseType.equals("ps2")) mName="PS/2";
                    else if(mouseType.equals("imps2")) mName="PS/2 Wheel";
                    else if(mouseType.equals("serial")) mName="Serial";
                    else if(mouseType.equals("serial_wheel")) mName="Serial Wheel";
                    else if(mouseType.equals("serial_msys")) mName="Serial Msys";
                    else mName=null;
                }
                else mName=null;
            }catch(final ConfigCommand.ConfigException exc){
                mName=null;
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
                mName=null;
            }
            final String[] mTypes={"PS/2","PS/2 Wheel","Serial","Serial Wheel","Serial Msys"};
            ItemPickerDialog chtDialog=new ItemPickerDialog(this){
                @Override
            	public void onItemSelected(String choice){
                    Lbochs.this.lanmetecConfig.setMouse(choice);
                    Lbochs.this.pendingRefresh=true;
            	}
            };
            chtDialog.setChoices(mTypes,null,mName);
            // a USB port with a mouse attached
            boolean usbMouse=false;
            try{
                // The title gets " (USB)" when any usb_uhci key starting with "port" holds
                // "mouse". A missing section raises ConfigException, which is ignored.
                Map<String,String>usbTable=lanmetecConfig.config.getSectionMap("usb_uhci");
                for(String key: usbTable.keySet()){
                    if(key.startsWith("port")&&"mouse".equals(usbTable.get(key))){
                        usbMouse=true;
                        break;
                    }
                }
            }catch(final IOException exc){
                lanmetecConfig.showError(exc.getMessage());
            }catch(final ConfigCommand.ConfigException exc){
            }
            chtDialog.setTitle("鼠标类型"+(usbMouse?" (USB)":""));
            chtDialog.setIcon(R.drawable.mouse);
            chtDialog.show();
            return false;
          }
          case 999144:{
            LinkedHashMap<String,String>keyParams=new LinkedHashMap<>();
            // The current delays are read from the native side, not the config, so the list shows
            // the live values.
            keyParams.put("Serial Delay", ""+JavaInterfaceLbochs.getParamNum("keyboard_mouse.keyboard.serial_delay"));
            keyParams.put("Paste Delay", ""+JavaInterfaceLbochs.getParamNum("keyboard_mouse.keyboard.paste_delay"));
            MapEditDialog keyDialog=new MapEditDialog(this){
                @Override
                public void onConfirm(){}

                @Override
                public void onEntrySelected(final String key,String currentItem){
                    InputDialogBuilder paramDialog=new InputDialogBuilder(getContext(),currentItem){
                        @Override
                        public void onInput(String input){
                            String value;
                            LanmetecConfig config=Lbochs.this.lanmetecConfig;
                            if(key.equals("Serial Delay")){
                                // An input of 0 restores the default: 250 for the serial delay and
                                // 100000 for the paste delay. The native side gets the default
                                // while the config key is removed. Any other input is written to
                                // both.
                                value=input.equals("0")?"250":input;
                                JavaInterfaceLbochs.setParamNum("keyboard_mouse.keyboard.serial_delay",Integer.parseInt(value)); 
                                try{
                                    if(input.equals("0")) config.config.removeConfigValue("keyboard","serial_delay");
                                    else config.config.setConfigValue("keyboard","serial_delay",config.formatSize(Integer.parseInt(input)),null);
                                }catch(final ConfigCommand.ConfigException exc){
                                }catch(final Exception exc){
                                    config.showError(exc.getMessage());
                                }
                            }
                            else{
                                value=input.equals("0")?"100000":input;
                                JavaInterfaceLbochs.setParamNum("keyboard_mouse.keyboard.paste_delay",Integer.parseInt(value));
                                try{
                                    if(input.equals("0")) config.config.removeConfigValue("keyboard","paste_delay");
                                    else config.config.setConfigValue("keyboard","paste_delay",config.formatSize(Integer.parseInt(input)),null);
                                }catch(final ConfigCommand.ConfigException exc){
                                }catch(final Exception exc){
                                    config.showError(exc.getMessage());
                                }
                            }
                            putEntry(key,value);
                            Lbochs.this.pendingRefresh=true;
                        }

                        @Override
                        public String validate(String input){
                            // 0 bypasses the range check, so it is accepted even though the ranges
                            // start at 5 and 1000.
                            if(input.equals("0")) return null;
                            return super.validate(input);
                        }
                    };
                    paramDialog.setNumeric(false,false);
                    if(key.equals("Serial Delay")) paramDialog.setRange(5,1000);
                    else paramDialog.setRange(1000,500000);
                    paramDialog.setTitle("键盘"+key);
                    paramDialog.setMessage("microseconds (0=default)");
                    paramDialog.setIcon(R.drawable.keyboard);
                    paramDialog.show();
                }
            };
            keyDialog.buildEntryDialog(keyParams);
            keyDialog.setTitle("键盘参数");
            keyDialog.setIcon(R.drawable.keyboard);
            keyDialog.show();
            return false;
          }
          case 999145:
            resetMenuState();
            openVideoMenu=true;
            menu.keepOpen=true;
            return true;
          case 999146:{
            final String vName=lanmetecConfig.getVideoCard();
            // The Cirrus label depends on the bus: CL5446 on PCI, CL5430 otherwise. Intent
            // launches offer only the current card. Without PCI, only VGA Simple and Cirrus are
            // offered.
            final boolean onPci=lanmetecConfig.isVideoCardOnPci(vName);
            String cirrusDesc="Cirrus"+(onPci?" CL5446":" CL5430");
            String[] cardNames,cardLabels;
            if(this.launchedFromIntent){
                cardNames=new String[]{vName};
            	cardLabels=new String[]{!vName.equals("Cirrus")?vName:cirrusDesc};
            }
            else if(onPci){
            	cardNames=new String[]{"VGA Simple","Cirrus","VESA VBE","Voodoo Banshee"};
            	cardLabels=new String[]{"VGA Simple",cirrusDesc,"VESA VBE","Voodoo Banshee"};
            }
            else{
            	cardNames=new String[]{"VGA Simple","Cirrus"};
                cardLabels=new String[]{"VGA Simple",cirrusDesc};
            }
            ItemPickerDialog cvDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(choice.equals(vName)) return;
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    // Order: VideoOption is applied first, then the VGA BIOS is chosen. Cirrus
                    // takes "SVGA CIRRUS SEABIOS" when the system BIOS label is "SEABIOS 1.13.0",
                    // otherwise "SVGA CIRRUS". VESA VBE takes "SVGA VESA VBE". VGA Simple and
                    // Voodoo Banshee keep their current image, and Banshee only shows a toast.
                    ConfigCommand command=new VideoOption(config,choice);
                    try{
                        command.findAll();
                        LinkedHashMap<String,String>biosMap=new LinkedHashMap<>();
                        config.fillBiosMap(biosMap,true);
                        if(choice.equals("Cirrus")){
                            String vgaBios=config.fillBiosMap(new LinkedHashMap<String,String>(),false).equals("SEABIOS 1.13.0")?biosMap.get("SVGA CIRRUS SEABIOS")
                                    :biosMap.get("SVGA CIRRUS");
                            config.setVgaRomImage(vgaBios);
                        }
                        else if(!choice.equals("VESA VBE")){
                            if(choice.equals("Voodoo Banshee"))
                                DialogHelper.instance.showToast("A Voodoo Banshee BIOS must be set in config", true, Color.YELLOW, Color.BLACK);
                        }
                        else config.setVgaRomImage(biosMap.get("SVGA VESA VBE"));
                        // The card is stored on the bus it had before. Banshee then adds an
                        // enabled banshee voodoo line and removes the voodoo plugin_ctrl entry.
                        // Every other card turns Voodoo off.
                        config.setVideoCard(choice,onPci);
                        if(choice.equals("Voodoo Banshee")){
                            config.config.addConfigLine("voodoo","enabled=1,model=banshee","pci");
                            config.config.removeConfigValue("plugin_ctrl","voodoo");
                        }
                        else config.setVoodoo(false);
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                    Lbochs activity=Lbochs.this;
                    activity.pendingRefresh=true;
                    activity.resetMenuState();
                	Lbochs.this.openVideoMenu=true;
                    menu.reopen(true);
                }
            };
            cvDialog.setChoices(cardNames,cardLabels,vName);
            cvDialog.setTitle("显卡");
            cvDialog.setIcon(R.drawable.device_card);
            cvDialog.show();
            return false;
          }
          case 999147:{
            int freq=JavaInterfaceLbochs.getParamNum("display.vga_update_frequency");
            // The picker covers 5 to 50 updates per second. A new value is applied live on the
            // native side and also written to the config.
            AlertDialog.Builder frDialog=new NumberPickerDialog(this,5,50,freq){
                @Override
                public void onValueSet(int n){
                    JavaInterfaceLbochs.setParamNum("display.vga_update_frequency",n);
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    String freqStr=""+n;
                    try{
                        config.config.setConfigValue("vga","update_freq",freqStr,null);
                    }catch(final ConfigCommand.ConfigException exc){
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                }
            };
            frDialog.setTitle("VGA更新频率");
            frDialog.setMessage("Display updates per second");
            frDialog.setIcon(R.drawable.vga_freq);
            frDialog.show();
            return false;
          }
          case 999148:{
            final boolean realtime=item.checked;
            try{
                lanmetecConfig.config.setConfigValue("vga","realtime",realtime?"1":"0",null);
            }catch(final ConfigCommand.ConfigException exc){
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
            }
            pendingRefresh=true;
            return false;
          }
          case 999149:
            // Keeps the current card and changes only its PCI attachment, following the checkbox.
            lanmetecConfig.setVideoCard(lanmetecConfig.getVideoCard(),item.checked);
            pendingRefresh=true;
            return false;
          case 999150:
            resetMenuState();
            openSoundMenu=true;
            menu.keepOpen=true;
            return true;
          case 999151:{
            final String sCard=lanmetecConfig.getSoundCard();
            String []sTypes;
            // Intent launches offer only NONE and the current card. AudioPCI is offered only when
            // PCI is enabled.
            if(launchedFromIntent) sTypes=new String[]{"NONE",sCard};
            else if(!lanmetecConfig.isPciEnabled()) sTypes=new String[]{"NONE","Sound Blaster 16"};
            else sTypes= new String[]{"NONE","Sound Blaster 16","AudioPCI ES1370"};
            ItemPickerDialog csDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(choice.equals(sCard)) return;
                    Lbochs.this.lanmetecConfig.setSoundCard(choice);
                    Lbochs activity=Lbochs.this;
                    activity.pendingRefresh=true;
                    activity.resetMenuState();
                	Lbochs.this.openSoundMenu=true;
                    menu.reopen(true);
                }
            };
            csDialog.setChoices(sTypes,null,sCard);
            csDialog.setTitle("声卡");
            csDialog.setIcon(R.drawable.device_card);
            csDialog.show();
            return false;
          }
          case 999152:{
            // Only available for the Sound Blaster 16. A native value of 0 is treated as 1000000
            // before it is shown. The picker works in units of 100K: 1000000/100/1000 shows 10,
            // and picking 5 stores 500000 natively and "500K" in the config.
            if(!lanmetecConfig.getSoundCard().equals("Sound Blaster 16")) return false;
            int dmaTimer=JavaInterfaceLbochs.getParamNum("sound.sb16.dmatimer");
            if(dmaTimer==0) dmaTimer=1000000;
            AlertDialog.Builder dmaDialog=new NumberPickerDialog(this,1,20,dmaTimer/100/1000){
                @Override
                public void onValueSet(int n){
                    n=n*100;
                    JavaInterfaceLbochs.setParamNum("sound.sb16.dmatimer",n*1000);
                    String timerStr=n+"K";
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    try{
                        config.config.setConfigValue("sb16","dmatimer",timerStr,null);
                    }catch(final ConfigCommand.ConfigException exc){
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                }
            };
            dmaDialog.setTitle("DMA定时器");
            dmaDialog.setMessage("DMA周期（*100K）每秒usec");
            dmaDialog.setIcon(R.drawable.device_card); 
            dmaDialog.show();
            return false;
          }
          case 999153:
            lanmetecConfig.setSpeaker(item.checked);
            pendingRefresh=true;
            return false;
          case 999154:{
            // editorLaunched is set before the editor starts, so the coming onStop neither pauses
            // nor posts a notification.
            Intent confIntent=new Intent(this,EditConfig.class);
            confIntent.putExtra("viewType", "config");
            confIntent.putExtra("cfgFilePath", configPath);
            editorLaunched=true;
            startActivity(confIntent);    
            return false;
          }
          case 999155:{
            // Lists only .bxrc files in the config folder. ConfigFileListener handles the choice.
            FilePicker efpSelect=new FilePicker(this,new File(configDir));
            efpSelect.setExtensions(new String[]{".bxrc"});
            efpSelect.listener=new ConfigFileListener(this);
            efpSelect.icon=this.getApplicationContext().getDrawable(R.drawable.config_new);
            efpSelect.fileIcon=getApplicationContext().getDrawable(R.drawable.document);
            efpSelect.show();
            return false;
          }
          case 999156:
            showHelpEditor();
            return false;
          case 999157:
            showManual();
            return false;
          case 999158:{
            // The dialog starts with the native user shortcut. A valid input is written to the
            // config, then to the native parameter, then sent at once.
            String userKey=JavaInterfaceLbochs.getParamString("keyboard_mouse.keyboard.user_shortcut");
            AlertDialog.Builder ukDialog=new InputDialogBuilder(this,userKey){
                @Override
                public void onInput(String input){
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    try{
                        config.config.setConfigValue("keyboard","user_shortcut",input,null);
                    }catch(final ConfigCommand.ConfigException exc){
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                    JavaInterfaceLbochs.setParamString("keyboard_mouse.keyboard.user_shortcut",input);
                    JavaInterfaceLbochs.sendUserKey();
                }

                @Override
                public String validate(String input){
                    String[]ukNames={"alt","bksl","bksp","ctrl","del","down","end","enter","esc","f1","f2","f3","f4","f5","f6","f7","f8","f9","f10","f11","f12","home","ins","left","menu","minus","pgdwn","pgup","plus","power","print","right","scrlck","shift","space","tab","up","win"};
                    boolean valid=false;
                    String offendingItem="null";
                    // An empty input is rejected with "null" as the offending part. Otherwise the
                    // input is split on "-" and each part must be a known name. "ctrl-alt-del"
                    // passes, while "ctrl-x" is rejected naming "x". Names are case sensitive.
                    if(input.length()!=0){
                        String []keys=input.split("-");
                        List<String> ukList=Arrays.asList(ukNames);
                        valid=true;
                        for(String s: keys)
                            if(!ukList.contains(s)){
                                valid=false;
                                offendingItem=s;
                                break;
                            }
                    }
                    if(!valid) return "密钥序列无效："+offendingItem;
                    return null;
                }
            };
            ukDialog.setTitle("使用规范按键");
            ukDialog.setMessage("按键顺序");
            ukDialog.setIcon(R.drawable.about);
            ukDialog.show();
            resetMenuState();
            menu.keepOpen=false;
            return false;
          }
          case 999159:
            menu.keepOpen=false;
            showCreateShortcutDialog();
            return false;
          case 999160:{
            resetMenuState();
            // Only folders can be picked. The new path is saved with a trailing "/". Other derived
            // paths such as savedStatePath keep their values until setupSession runs again.
            FilePicker wdPicker=new FilePicker(this,new File(workingDir));
            wdPicker.directoriesOnly=true;
            wdPicker.listener=new FilePicker.FileSelectedListener(){
                @Override
                public void onFileSelected(final File file){
                    workingDir=file.getAbsolutePath();
                    if(!workingDir.endsWith("/")) workingDir+="/";
                    settingsStore.put("workingDir", workingDir);
                    pendingRefresh=true;
                }
            };
            wdPicker.show();
            return false;
          }
          case 999161:
            resetMenuState();
            openNetworkMenu=true;
            break;
          case 999162:{
            final String ncName=lanmetecConfig.getNetworkCard();
            String[]ncTypes;
            if(launchedFromIntent) ncTypes=new String[]{ncName};
            else if(lanmetecConfig.isPciEnabled()) ncTypes=new String[]{"NONE","NE2000 ISA","NE2000 PCI","E1000 (PCI)"};
            else ncTypes=new String[]{"NONE","NE2000 ISA"};
            ItemPickerDialog ncDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(choice.equals(ncName)) return;
                    Lbochs.this.lanmetecConfig.setNetworkCard(choice);
                    Lbochs activity=Lbochs.this;
                    activity.pendingRefresh=true;
                    activity.resetMenuState();
                	Lbochs.this.openNetworkMenu=true;
                    menu.reopen(true);
                }
            };
            ncDialog.setChoices(ncTypes,null,ncName);
            ncDialog.setTitle("网卡");
            ncDialog.setIcon(R.drawable.device_card);
            ncDialog.show();
            return false;
          }
          case 999163:
            // Keeps the current card and turns slirp host networking on or off following the
            // checkbox.
            lanmetecConfig.setNetworkSlirp(lanmetecConfig.getNetworkCard(),item.checked);
            pendingRefresh=true;
            return false;
          case 999164:
            resetMenuState();
            openInputMenu=true;
            break;
          case 999165:
            resetMenuState();
            openDisplayMenu=true;
            break;
          case 999166:
            // The dynamic DMA timer is set both natively and in the config, and needs no refresh.
            JavaInterfaceLbochs.setParamBool("sound.sb16.dmadyn",item.checked);
            lanmetecConfig.setSb16DmaDynamic(item.checked);
            return false;
          case 999167:
            // Toggling Voodoo reopens the video level through the break path, so its model item
            // can appear or disappear.
            lanmetecConfig.setVoodoo(item.checked);
            pendingRefresh=true;
            resetMenuState();
        	openVideoMenu=true;
            break;
          case 999168:{
            // The model defaults to "voodoo1" when none is set. Intent launches offer only the
            // current model.
            final String voodooModel=lanmetecConfig.getVoodooOption("model","voodoo1");
            String models[]=launchedFromIntent?new String[]{voodooModel}:new String[]{"voodoo1","voodoo2"};
            ItemPickerDialog vmDialog=new ItemPickerDialog(this){
                @Override
                public void onItemSelected(String choice){
                    if(choice.equals(voodooModel)) return;
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    try{
                        config.config.setConfigValue("voodoo","model",choice,null);
                    }catch(final ConfigCommand.ConfigException exc){
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
                    Lbochs.this.pendingRefresh=true;
                }
            };
            vmDialog.setChoices(models,null,voodooModel);
            vmDialog.setTitle("Voodoo卡型号");
            vmDialog.setIcon(R.drawable.voodoo);
            vmDialog.show();
            return false;
          }
          case 999170:{
            // The picker shows volume/16, so 128 shows 8. Picking n sets n×16 natively and saves
            // it, so 0 to 8 covers 0 to 128.
            AlertDialog.Builder volumeDialog=new NumberPickerDialog(this,0,8,sdlMixerVolume/16){
                @Override
                public void onValueSet(int n){
                    JavaInterfaceLbochs.setSdlMixerVolume(Lbochs.this.sdlMixerVolume=n*16);
                    Lbochs.this.settingsStore.put("sdlMixerVolume",""+Lbochs.this.sdlMixerVolume);
                }
            };
            volumeDialog.setTitle("Mixer音频音量");
            volumeDialog.setMessage("SDL Mixer音频音量");
            volumeDialog.setIcon(R.drawable.sound);
            volumeDialog.show();
            return false;
          }
          case 999172:
            // fixAr43 is flipped inline before it is passed on.
            SDLActivityExtItf.setScreenAR43(fixAr43=!fixAr43);
            // the default (true) is not stored
            settingsStore.put("fixAr43",fixAr43?null:Boolean.toString(fixAr43));
            return false;
          case 999173:{
            // The picker covers 1 to 32. Choosing 16 removes the quantum key rather than storing
            // it. Any other value is written with "ips" as the extra argument.
            int quantum=lanmetecConfig.getCpuQuantum();
            AlertDialog.Builder qDialog=new NumberPickerDialog(this,1,32,quantum){
                @Override
            	public void onValueSet(int n){
                    LanmetecConfig config=Lbochs.this.lanmetecConfig;
                    try{
                        if(n==16) config.config.removeConfigValue("cpu","quantum");
                        else config.config.setConfigValue("cpu","quantum",""+n,"ips");
                    }catch(final ConfigCommand.ConfigException exc){
                    }catch(final Exception exc){
                        config.showError(exc.getMessage());
                    }
            		Lbochs.this.pendingRefresh=true;
            	}
            };
            qDialog.setTitle("CPU Quantum");
            qDialog.setMessage("CPU trace length");
            qDialog.setIcon(R.drawable.cpu);
            qDialog.show();            
            return false;
          }
          case 999174:
            showSerialPorts();
            return false;
          case 999175:
            showParallelPorts();
            return false;
          case 999176:
            showUsbPorts();
            return false; 
          case 999177:
            resetMenuState();
            openPortsMenu=true;
            break;
          case 999178:
            // Enabling sets the plugin on. Disabling removes the plugin_ctrl entry rather than
            // writing a zero.
            if(item.checked) lanmetecConfig.setPluginEnabled("unmapped",true);
            else{
                try{
                    lanmetecConfig.config.removeConfigValue("plugin_ctrl","unmapped");
                }catch(final IOException exc){
                    lanmetecConfig.showError(exc.getMessage());
                }
            }
            pendingRefresh=true;
            return false;
          default:
            // Unknown ids go to the superclass, which owns the root items and any other ids.
            return super.onMenuItemSelected(menu,item);
        }
        // Reached only by cases ending in break: network, input, display, ports and the Voodoo
        // toggle. Like the other submenu cases, they keep the menu open and return true.
        menu.keepOpen=true;
        return true;
    }

    public void showUsbPorts(){
        final boolean enabled=lanmetecConfig.isPluginEnabled("usb_uhci",false);
        final Map<String, Boolean>switchMap = new LinkedHashMap<>();
        switchMap.put("ENABLED", enabled);
        Map<String,String>usbSection=lanmetecConfig.getSection("usb_uhci");
        final Map<String,String>portsSection=new LinkedHashMap<>();
        final Map<String,String>optionsSection=new LinkedHashMap<>();
        // With the plugin disabled, the ports and options maps stay empty and usbSection is passed
        // on as read. Otherwise "enabled" is taken out, port1 and port2 are guaranteed, and each
        // "portN" key is paired with "optionsN". For example, "port2" pairs with "options2".
        if(enabled){
            Boolean usbEnabled=Boolean.FALSE;
            if(usbSection!=null){
                usbEnabled="1".equals(usbSection.get("enabled"));
                usbSection.remove("enabled");
            }
            else usbSection=new LinkedHashMap<>();
            if(usbSection.get("port1")==null) usbSection.put("port1", null);
            if(usbSection.get("port2")==null) usbSection.put("port2", null);
            for(String key: usbSection.keySet()){
                String optionName=key.toLowerCase();
                if(optionName.startsWith("port")){
                    final String optionsName="options"+optionName.substring(4);
                    portsSection.put(optionName,usbSection.get(optionName));
                    optionsSection.put(optionsName,usbSection.get(optionsName));
                }
            }
            switchMap.put("usb_uhci", usbEnabled);
        }
        final UsbSettings usbSettings=new UsbSettings(this,this,switchMap,usbSection,portsSection,optionsSection);
        usbSettings.setItems(switchMap);
        usbSettings.setTitle(appName +" - USB端口");
        usbSettings.setIcon(R.drawable.usbport);
        usbSettings.show();
    }

    @Override
    public boolean populateMenu(final OptionsMenu menu){
        OptionsMenu.MenuItem item;
        // The flags are tested in a fixed order and the first one set wins. Each branch clears the
        // menu items before adding its own.
        if(openMainMenu){
            resetMenuState();
            menu.keepOpen=true;
            menu.items.clear();
            // The devices submenu appears only when a floppy or CD-ROM drive is configured. The
            // shortcut item is hidden for intent and shortcut launches.
            if(lanmetecConfig.hasFloppy()||lanmetecConfig.hasCdrom()){
                item=menu.add(999107, "设备");
                item.setIcon(R.drawable.drives_rem);
                item.hasSubmenu=true;
            }
            item=menu.add(999164,"选项");
            item.setIcon(R.drawable.options);
            item.hasSubmenu=true;
            item=menu.add(999117,"配置");
            item.setIcon(R.drawable.config);
            item.hasSubmenu=true;
            if(shortcutSupported&&!launchedFromIntent&&!shortcutLaunch){
                menu.add(999159, "创建快捷方式").setIcon(R.drawable.create_shortcut);
            }
            menu.add(999120, "关于").setIcon(R.drawable.about);
            return true;
        }
        if(openInputMenu){
            resetMenuState();
            openMainMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            // In windowed mode the PC keyboard item is hidden once the full-screen preference is
            // off. When shown, it reflects the preference for the current mode.
            if(!isInWindowedMode()||useQwerty){
                item=menu.add(999104,"PC键盘");
                item.checkable=true;
                item.checked=isInWindowedMode()?useQwertyWindow:useQwerty;
                item.setIcon(R.drawable.qwerty);
            }
            item=menu.add(999106,"快速打开键盘");
            item.checkable=true;
            item.checked=longPressBackMenu;
            item.setIcon(R.drawable.qwerty);
            if(sdlKeypadEnabled&&sdlKeypadSupported){
                item=menu.add(999105,"全键盘");
                item.checkable=true;
                item.checked=fullKeypad;
                item.setIcon(R.drawable.sdl_keypad);
            }
        	menu.add(999170,"Mixer音量").setIcon(R.drawable.sound);
            item=menu.add(999172,"修复AR 4:3");
            item.checkable=true;
            item.checked=fixAr43;
            item.setIcon(R.drawable.aspect_ratio);
            menu.add(999165,"...").hasSubmenu=true;
            return true;
        }
        if(openDisplayMenu){
            resetMenuState();
            openInputMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            // The notification option is disabled while running in the background, because
            // setupSession then forces notifications on.
            if(!launchedFromIntent){
                item=menu.add(999133,"使用通知");
                item.checkable=true;
                item.checked=useNotification;
                item.setIcon(R.drawable.notification);
                if(runInBackground) item.enabled=false;
            }
            item=menu.add(999101,"显示状态栏");
            item.checkable=true;
            item.checked=showStatusBar;
            item.setIcon(R.drawable.statusbar);
            if(statusBarSupported){
                item=menu.add(999102,"显示IPS");
                item.checkable=true;
                item.checked=showIps;
                item.setIcon(R.drawable.ips_show);
                item=menu.add(999103,"显示IPS %");
                item.checkable=true;
                item.checked=lanmetecConfig.isDisplayLibraryOption("ipsperc");
                item.setIcon(R.drawable.ips_show);
            }
            String userKey=null;
            try{
                userKey=lanmetecConfig.config.getConfigValue("keyboard","user_shortcut");
            }catch(final ConfigCommand.ConfigException exc){
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
            }
            // The send-user-key item appears only when the config has a keyboard user_shortcut. A
            // missing section leaves it hidden without an error.
            if(userKey!=null){
                menu.add(999158,"发送用户按键").setIcon(R.drawable.userkey);
            }
            return true;
        }
        if(openSettingsMenu){
            resetMenuState();
            openConfigMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            item=menu.add(999136,"CPU");
            item.setIcon(R.drawable.cpu);
            item.hasSubmenu=true;
            item=menu.add(999137,"BIOS");
            item.setIcon(R.drawable.chip);
            item.hasSubmenu=true;
            item=menu.add(999145,"显示");
            item.setIcon(R.drawable.vga);
            item.hasSubmenu=true;
            item=menu.add(999150,"Sound");
            item.setIcon(R.drawable.sound);
            item.hasSubmenu=true;
            if(lanmetecConfig.hasNoNetworkCardConflict()){
                item=menu.add(999161,"网络");
                item.setIcon(R.drawable.network);
                item.hasSubmenu=true;
            }
            item=menu.add(999177,"端口");
            item.setIcon(R.drawable.ports);
            item.hasSubmenu=true;
            menu.add(999135,"...").hasSubmenu=true;
            return true;
        }
        if(this.openVideoMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            final String vName=lanmetecConfig.getVideoCard();
            menu.add(999146,"显卡").setIcon(R.drawable.device_card);
            menu.add(999147,"Vga更新频率").setIcon(R.drawable.vga_freq);
            item=menu.add(999148,"Vga实时频率");
            item.setIcon(R.drawable.vga_freq);
            item.checkable=true;
            boolean realtime;
            try{
                // Realtime counts as on unless the value is exactly "0", so an absent key shows
                // checked. A missing section shows unchecked.
                realtime=!"0".equals(lanmetecConfig.config.getConfigValue("vga","realtime"));
            }catch(final ConfigCommand.ConfigException exc){
                realtime=false;
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
                realtime=false;
            }
            item.checked=realtime;
            // The PCI and Voodoo items need PCI. Both are locked for intent launches and for the
            // Banshee card, and Banshee always shows Voodoo checked. The model item appears only
            // for a separate Voodoo card.
            if(lanmetecConfig.isPciEnabled()){
                item=menu.add(999149,"PCI连接");
                item.setIcon(R.drawable.device_card);
                item.checkable=true;
                item.checked=lanmetecConfig.isVideoCardOnPci(vName);
                if(launchedFromIntent||vName.equals("Voodoo Banshee")) item.enabled=false;
                boolean voodooEnabled=lanmetecConfig.isVoodooEnabled();
                item=menu.add(999167,"Voodoo 3D Accel.");
                item.setIcon(R.drawable.voodoo);
                item.checkable=true;
                item.checked=voodooEnabled||vName.equals("Voodoo Banshee");
                if(launchedFromIntent||vName.equals("Voodoo Banshee")) item.enabled=false;
                if(voodooEnabled&&!vName.equals("Voodoo Banshee")){
                    menu.add(999168,"Voodoo Model").setIcon(R.drawable.voodoo);
                }
            }
            return true;
        }
        if(openSoundMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            String sCard=lanmetecConfig.getSoundCard();
            menu.add(999151,"声卡").setIcon(R.drawable.device_card);  
            // The DMA timer and dynamic timer items exist only for the Sound Blaster 16.
            if(sCard.equals("Sound Blaster 16")){
                menu.add(999152,"DMA定时器").setIcon(R.drawable.device_card);
                item=menu.add(999166,"动态定时器");
                item.setIcon(R.drawable.device_card);
                item.checkable=true;
                item.checked=JavaInterfaceLbochs.getParamBool("sound.sb16.dmadyn");
            }
            item=menu.add(999153,"启用扬声器");
            item.setIcon(R.drawable.sound);
            item.checkable=true;
            boolean speaker=false;
            try{
                // Speaker state is read from plugin_ctrl "speaker" first. If that read raises
                // ConfigException, the speaker section's "enabled" key is read instead. Any value other
                // than "0" reads as on, and failing both reads leaves it off.
                try{
                    speaker=!"0".equals(lanmetecConfig.config.getConfigValue("plugin_ctrl","speaker"));
                }catch(final ConfigCommand.ConfigException exc){
                    try{
                        speaker=!"0".equals(lanmetecConfig.config.getConfigValue("speaker","enabled"));
                    }catch(final ConfigCommand.ConfigException exc2){}
                }
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
            }
            item.checked=speaker;
            return true;
        }
        if(openInputDeviceMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            menu.add(999143,"鼠标类型").setIcon(R.drawable.mouse);
            menu.add(999144,"键盘参数").setIcon(R.drawable.keyboard);
            return true;
        }
        if(openPortsMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            menu.add(999174,"串行端口").setIcon(R.drawable.port);
            menu.add(999175,"并行端口").setIcon(R.drawable.port);
            String cpuModel=getCpuModel();
            // USB ports are offered only for CPU levels 586, 686 and 686X64.
            if(cpuModel.equals("586")||cpuModel.equals("686")||cpuModel.equals("686X64")){
                menu.add(999176,"USB港口").setIcon(R.drawable.usbport);
            }
            item=menu.add(999178,"不映射 (APM shutdown, ...)");
            item.checkable=true;
            item.checked=lanmetecConfig.isPluginEnabled("unmapped",false);
            item.setIcon(R.drawable.device_card);
            return true;
        }
        if(openCpuMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            addCpuOptions(new ArrayList<String>());
            menu.add(999138,"CPU级别").setIcon(R.drawable.cpu);
            menu.add(999139,"CPU型号").setIcon(R.drawable.cpu);
            String lanmetecModel=lanmetecConfig.getCpuModel();
            boolean multiCore;
            // When the configured model is not a multi-core one, the processor count decides.
            // "2:2:1" multiplies to 4 and shows the Quantum item. If a part does not parse, the
            // product so far is kept: "2:x" gives 2.
            if(lanmetecModel==null||!lanmetecConfig.isMultiCpuModel(lanmetecConfig.fromLanmetecCpuModel(lanmetecModel))){
                // product of the "count" fields (processors:cores:threads)
                int nCpu=1;
                try{
                    String sCount=lanmetecConfig.config.getConfigValue("cpu","count");
                    if(sCount!=null){
                        String counts[]=sCount.split(":");
                        for(String count: counts) nCpu*=Integer.parseInt(count);
                    }
                }catch(final ConfigCommand.ConfigException|NumberFormatException exc){
                }catch(final Exception exc){
                    lanmetecConfig.showError(exc.getMessage());
                }
                multiCore=nCpu>1;
            }
            else multiCore=true;
            if(multiCore) menu.add(999173,"Quantum").setIcon(R.drawable.cpu);
            item=menu.add(999140,"Limit CPUID=2");
            item.checkable=true;
            boolean limit=false;
            try{
                String limitValue=lanmetecConfig.config.getConfigValue("cpu","cpuid_limit_winnt");
                // Only the exact value "1" checks the CPUID limit item.
                if(limitValue!=null&&limitValue.equals("1")) limit=true;
            }catch(final ConfigCommand.ConfigException exc){
            }catch(final Exception exc){
                lanmetecConfig.showError(exc.getMessage());
            }
            item.checked=limit;
            return true;
        }
        if(openBiosMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            menu.add(999141, "BIOS").setIcon(R.drawable.chip);
            menu.add(999142, "BIOS （显示）").setIcon(R.drawable.chip);
            return true;
        }
        if(openConfigMenu){
            resetMenuState();
            openMainMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            // The threading item exists only when the native side supports multithreading, and is
            // checked when the config's mode is MT.
            if(multiThreadSupported){
                item=menu.add(999132,"GUI线程");
                item.setIcon(R.drawable.multithread);
                item.flags|=Typeface.BOLD;
                item.checkable=true;
                item.checked=lanmetecConfig.getThreading()==ThreadMode.MT;
            }
            menu.add(999127,"CPU IPS").setIcon(R.drawable.ips_set);
            menu.add(999130,"RAM").setIcon(R.drawable.ram);
            menu.add(999128,"时钟同步").setIcon(R.drawable.sync_set);
            item=menu.add(999134,"PC Hardware");
            item.setIcon(R.drawable.hardware_edit);
            item.flags|=Typeface.BOLD;
            item.hasSubmenu=true;
            menu.add(999118,"...").hasSubmenu=true;
            return true;
        }
        if(openMoreConfigMenu){
            resetMenuState();
            openConfigMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            menu.add(999129,"启动日期/时间").setIcon(R.drawable.calendar);
            // Intent launches get the working-directory item. Other launches get the user guide
            // and the manual config submenu instead.
            if(launchedFromIntent){
                menu.add(999160,"Set Working Directory").setIcon(R.drawable.work_dir);
            }
            else{
                menu.add(999157,"Bochs用户指南").setIcon(R.drawable.user_manual);
                item=menu.add(999119,"Manual Config.");
                item.setIcon(R.drawable.config_manual);
                item.hasSubmenu=true;
            }
            return true;
        }
        if(openManualConfigMenu){
            resetMenuState();
            openConfigMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            // Changing the config file is hidden for shortcut launches, whose config path comes
            // from the intent.
            if(!shortcutLaunch){
                menu.add(999155,"更改配置").setIcon(R.drawable.config_new);
            }
            menu.add(999154,"编辑配置").setIcon(R.drawable.config_edit);
            menu.add(999156,"配置帮助").setIcon(R.drawable.config_help);
            return true;
        }
        if(openNetworkMenu){
            resetMenuState();
            openSettingsMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            if(lanmetecConfig.hasNoNetworkCardConflict()){
                menu.add(999162,"网卡").setIcon(R.drawable.device_card);
                item=menu.add(999163,"Host Network (internet)");
                item.setIcon(R.drawable.network_inet);
                item.checkable=true;
                String ncName=lanmetecConfig.getNetworkCard();
                boolean slirp=false;
                try{
                    // The slirp check reads the section of the card in use: ne2k for both NE2000
                    // cards, e1000 for the E1000. With no card, the item stays unchecked.
                    if(ncName.equals("NE2000 ISA")||ncName.equals("NE2000 PCI")){
                        slirp="slirp".equals(lanmetecConfig.config.getConfigValue("ne2k","ethmod"));
                    }
                    else if(ncName.equals("E1000 (PCI)")){
                        slirp="slirp".equals(lanmetecConfig.config.getConfigValue("e1000","ethmod"));
                    }
                }catch(final ConfigCommand.ConfigException exc){
                }catch(final Exception exc){
                    lanmetecConfig.showError(exc.getMessage());
                }
                item.checked=slirp;
            }
            return true;
        }
        // The run level sets no parent flag, so the next build without a new selection is the root
        // menu.
        if(openRunMenu){
            resetMenuState();
            menu.keepOpen=true;
            menu.items.clear();
            menu.add(999122,"暂停").setIcon(R.drawable.suspend);
            menu.add(999124,"重置（软）").setIcon(R.drawable.resetsw);
            menu.add(999123,"重置（硬）").setIcon(R.drawable.resethw);
            menu.add(999125,"截图").setIcon(R.drawable.sdl_screenshot);
            return true;
        }
        if(openDrivesMenu){
            resetMenuState();
            openMainMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            boolean hasFloppy=lanmetecConfig.hasFloppy();
            boolean hasCdrom=lanmetecConfig.hasCdrom();
            // Passing null only asks whether media is inserted, which picks the inserted or empty
            // icon. Drives that are not configured stay listed but disabled.
            boolean floppyInserted=lanmetecConfig.readFloppyStatus(null);
            boolean cdromInserted=lanmetecConfig.readCdrom(null);
            menu.add(999131,"启动顺序").setIcon(R.drawable.boot_order);
            item=menu.add(999109,"软盘");
            item.setIcon(floppyInserted?R.drawable.floppy_inserted:R.drawable.floppy);
            item.enabled=hasFloppy;
            item=menu.add(999110,"光盘");
            item.setIcon(cdromInserted?R.drawable.cdrom_inserted:R.drawable.cdrom);
            item.enabled=hasCdrom;
            item=menu.add(999108,"硬盘");
            item.setIcon(R.drawable.drives_disk);
            item.hasSubmenu=true;
            if(hasFloppy){
                menu.add(999113,"创建软盘").setIcon(R.drawable.create_floppy);
            }
            return true;
        }
        if(openDiskMenu){
            resetMenuState();
            openDrivesMenu=true;
            menu.keepOpen=true;
            menu.items.clear();
            // Disk icons show the inserted look only when the drive exists and its image reads
            // back. Creating and converting disks need at least one hard disk, and converting also
            // needs more than 1024 MiB of host RAM.
            boolean hasDisk=lanmetecConfig.hasMasterDisk();
            boolean hasSecondDisk=lanmetecConfig.hasSlaveDisk();
            boolean hasSharedDisk=lanmetecConfig.hasVvfatDisk();
            item=menu.add(999111,"硬盘");
            item.setIcon(hasDisk&&lanmetecConfig.readHardDisk(null,null,null)?R.drawable.disk_inserted
                    :R.drawable.disk);
            item.enabled=hasDisk;
            item=menu.add(999112,"第二个硬盘");
            item.setIcon(!hasSecondDisk||!lanmetecConfig.readSlaveDisk(null,null,null)?R.drawable.disk
                    :R.drawable.disk_inserted);
            item.enabled=hasSecondDisk;
            item=menu.add(999116,"共享磁盘（主机目录）");
            item.setIcon(hasSharedDisk&&lanmetecConfig.readVvfatDisk(null,null)?R.drawable.shared_disk_enabled
                    :R.drawable.shared_disk);
            item.enabled=hasSharedDisk;
            if(hasDisk||hasSecondDisk){
                menu.add(999114,"创建硬盘").setIcon(R.drawable.create_disk);
                item=menu.add(999115,"转换硬盘");
                item.setIcon(R.drawable.convert_disk);
                if(totalMemMb<=1024L) item.enabled=false;
            }
            return true;
        }
        // With no flag set, the root menu comes from the superclass, and addExtraMenuItems adds the
        // run options and settings entries to it.
        super.populateMenu(menu);
        return true;
    }

    public final void refreshKeyboard(){
        // The keyboard is hidden and its layout rebuilt first. With the PC keyboard on, a hidden
        // keyboard is shown only in landscape, while one that was shown is re-shown after 100 ms.
        // Otherwise, in full-screen landscape, the system soft keyboard is requested.
        keyboardView.hideKeyboard();
        keyboardView.updateLayout();
        if(isQwertyEnabled()){
            if(!keyboardShown){
                if(!isPortrait()) showKeyboard();
            }
            else new Handler().postDelayed(new ShowKeyboardTask(keyboardView),100L);
        }
        else if(!isPortrait()&&!isInWindowedMode()){
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(),0);
        }
    }

    @Override
    public void addExtraMenuItems(OptionsMenu menu){
        // Adds the run options and settings entries. Their ids lead to the run level and, through
        // 999100, to the main level.
        OptionsMenu.MenuItem item=menu.add(999121,"运行选项");
        item.setIcon(R.drawable.running);
        item.hasSubmenu=true;
        item=menu.add(999100,"设置");
        item.setIcon(R.drawable.iconsmall);
        item.hasSubmenu=true;
    }

    public void runFileTask(String[] args,String doneMessage,String waitMessage){
        // args must hold at least the command; it is read before the try, so an empty array throws
        // to the caller.
        String command=args[0];
        try{
            // The handler is created here on the calling thread, before the thread starts, so the
            // work can post back through it. A failure to show the dialog or start the thread is
            // reported as a message.
            handler=new Handler();
            loadingDialog=ProgressDialog.show(this,appName,waitMessage);
            new CommandThread(this,command,args,doneMessage).start();
        }catch(final Exception exc){
            toaster.showMessage(exc.getMessage(),null);
        }
    }

    @Override
    public boolean shouldResetSettings(){
        // A "resetConfig" intent extra deletes the settings file and returns false. Otherwise the
        // settings are reset only when AssetInstaller reports a new version.
        if(launchedFromIntent&&getIntent().getBooleanExtra("resetConfig",false)){
            File file=new File(settingsStore.filePath);
            if(file.exists()) file.delete();
            return false;
        }
        if(assetInstaller.isNewVersion()) return true;
        return false;
    }

    public void showKeyboard(){
        // The lock states are copied from the native side before showing, so the key indicators
        // match the guest. In windowed mode the show is delayed by 100 ms.
        keyboardView.capsLock=JavaInterfaceLbochs.getCapsLock();
        keyboardView.numLock=JavaInterfaceLbochs.getNumLock();
        keyboardView.scrollLock=JavaInterfaceLbochs.getScrollLock();
        if(isInWindowedMode()){
            new Handler().postDelayed(new ShowKeyboardTask(keyboardView),100L);
        }
        else keyboardView.showKeyboard();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onLeavePip(){
        // Paired with onPrepareForPip, this undoes its toggle when the status bar is shown.
        if(showStatusBar) JavaInterfaceLbochs.toggleScreen();
    }

    public boolean isQwertyEnabled(){
        // In windowed mode the PC keyboard needs both preferences and a screen diagonal of at
        // least 5.0. A 4.7 diagonal gives false, so useSoftKeyboard then returns true.
        if(isInWindowedMode()) return useQwerty&&useQwertyWindow&&screenDiagonal>=5.0F;
        return useQwerty;
    }

    @Override
    public boolean handleCommand(Message message){
        // Dispatches on message.arg1; unknown values go to the superclass.
        switch(message.arg1){
          case 101:
            // Marks the session started, then shows the right keyboard. The native display toggles
            // flip state, so they run only when the saved preference is off, with the IPS toggle
            // also needing status bar support.
            started=true;
            if(isQwertyEnabled()&&!isPortrait()) showKeyboard();
            else if(!isPortrait()&&!isInWindowedMode()){
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(),0);
            }
            if(!showStatusBar) JavaInterfaceLbochs.toggleScreen();
            if(statusBarSupported&&!showIps) JavaInterfaceLbochs.toggleShowIps();
            return true;
          case 102:{
            // convert the native BMP screenshot to a timestamped PNG
            String bmpPath=getExternalFilesDir(null).getAbsolutePath()+"/"+appName.replaceAll("(\\s+)","_")+".bmp";
            // The timestamp uses the default locale and time zone of the device.
            DateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
            File file=new File(bmpPath);
            boolean saved=false;
            // With no BMP, or one that does not decode, nothing is saved and no message is shown;
            // a PNG that cannot be written shows the error and keeps the BMP.
            if(file.exists()){
                String name=file.getName();
                // For app name "My PC", the BMP is "My_PC.bmp" and the PNG is "My_PC_" plus a
                // yyyyMMddHHmmss stamp plus ".png" in screenshotDir. The BMP is deleted only after
                // compress has written the PNG, and only then does the toast appear. PNG ignores the
                // quality argument 0.
                String pngName=name.substring(0,name.lastIndexOf('.'))+"_"+format.format(new Date())+".png";
                Bitmap bitmap=BitmapFactory.decodeFile(bmpPath);
                if(bitmap!=null){
                    FileOutputStream stream=null;
                    try{
                        stream=new FileOutputStream(new File(screenshotDir,pngName));
                        if(!bitmap.compress(Bitmap.CompressFormat.PNG,0,stream)) throw new IOException("Screenshot not saved: "+pngName);
                        file.delete();
                        saved=true;
                    }catch(final Exception exc){
                        toaster.showError(exc.getMessage());
                    }finally{
                        if(stream!=null){
                            try{
                                stream.close();
                            }catch(final Exception exc){}
                        }
                    }
                }
            }
            if(saved) toaster.showToast("截图已保存",false,-1,-1);
            return true;
          }
          case 110:
          case 112:
            // Dismissal runs as a Runnable posted to handler, the Handler made when the save or
            // restore dialog was shown. It also unlocks the orientation locked there.
            handler.post(new Runnable(){
                @Override
                public void run(){
                    Lbochs.this.saveProgressDialog.dismiss();
                    Lbochs.this.saveProgressDialog=null;
                    Lbochs.this.lockOrientation(false);
                }
            });
            return true;
          case 111:
            // A restore locks orientation and shows its own progress dialog. Like a save, it is
            // closed by case 110 or 112.
            lockOrientation(true);
            handler=new Handler();
            saveProgressDialog=ProgressDialog.show(this,appName,"恢复中...");
            return true;
          default:
            return super.handleCommand(message);
        }
    }

    @Override
    public void onCreate(final Bundle sis){
        try{
            // The intent flags are read before getDefaultConfigPath and getAppName, because
            // getAppName reads the "appName" extra only when one of them is set.
            versionName=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        }catch(final PackageManager.NameNotFoundException exc){
            versionName="1.0";
        }
        if(sis==null){
            shortcutLaunch=getIntent().getBooleanExtra("shortcut",false);
            launchedFromIntent=getIntent().getBooleanExtra("launched",false);
        }
        else{
            launchedFromIntent=false;
            shortcutLaunch=false;
        }
        sdlKeypadEnabled=true;
        sdlKeypadSupported=true;
        configPath=defaultConfigPath=getDefaultConfigPath();
        appName=getAppName();
        // The config object is built for the default path before super.onCreate. setupSession
        // builds another only when a different config file is in use.
        lanmetecConfig=new LanmetecConfig(this,configPath);
        FilePicker.folderIcon=getResources().getDrawable(R.drawable.filedialog_dir);
        try{
            assetInstaller=new AssetInstaller(this,versionName);
        }catch(final IOException exc){
            toaster.showError(exc.getMessage());
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            shortcutSupported=getApplicationContext().getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
        }
        ActivityManager.MemoryInfo info=new ActivityManager.MemoryInfo();
        ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // For example, 3,900,000,000 bytes of total memory gives 3719 MiB, which later selects 256
        // MB of guest RAM by default.
        totalMemMb=info.totalMem/1048576L;
        super.onCreate(sis);
    }

    @Override
    public void onDestroy(){
        // The keep-alive service is stopped first. A native side left paused in MT mode without
        // background running is resumed before the superclass tears down.
        if(keepAliveStarted){
            stopService(new Intent(this,ActivityKeepAlive.class));
            keepAliveStarted=false;
        }
        if(SDLActivity.mCurrentNativeState==SDLActivity.NativeState.PAUSED&&threadMode==ThreadMode.MT&&!runInBackground){
            JavaInterfaceLbochs.handleResume();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Coming back to the foreground removes any keep-alive notification and always resumes the
        // native side.
        if(keepAliveStarted){
            stopService(new Intent(this,ActivityKeepAlive.class));
            keepAliveStarted=false;
        }
        JavaInterfaceLbochs.handleResume();
    }

    @Override
    public void onStop(){
        // Nothing happens while finishing. The first stop after opening the editor only clears
        // editorLaunched. Otherwise, once started, a notification is posted if enabled and no save
        // dialog is up, or always when running in the background. The native side is then paused
        // with the background flag.
        if(!isFinishing()){
            if(editorLaunched) editorLaunched=false;
            else if(started){
                if(useNotification&&(saveProgressDialog==null||runInBackground)){
                    Bitmap bitmap;
                    int icon;
                    String title;
                    String text;
                    if(runInBackground){
                        bitmap=getNotificationBitmap();
                        icon=R.drawable.anim_notification_run;
                        title=appName;
                        text="System running";
                    }
                    else{
                        bitmap=getNotificationBitmap();
                        icon=R.drawable.back_paused;
                        title=appName;
                        text="System paused";
                    }
                    ActivityKeepAlive.setup(this,bitmap,icon,title,text);
                    startService(new Intent(this,ActivityKeepAlive.class));
                    keepAliveStarted=true;
                }
                JavaInterfaceLbochs.handlePause(runInBackground);
            }
        }
        super.onStop();
    }

    @Override
    public boolean needsInitialization(){
        try{
            // A new version or a changed ABI sets both pending flags and asks for initialization.
            // Otherwise initialization runs only when assets are missing. Any exception is fatal
            // and returns false.
            if(!assetInstaller.isNewVersion()&&!assetInstaller.abiChanged){
                if(assetInstaller.hasMissingAssets()) return true;
                return false;
            }
            assetsCopyPending=true;
            extrasInstalled=true;
            return true;
        }catch(final Exception exc){
            Log.e(Lbochs.class.getSimpleName(),"ERROR ",exc);
            toaster.showFatalError(exc.getMessage());
            return false;
        }
    }

    @Override
    public boolean pauseOnStop(){
        // The native side pauses on stop unless the config editor was just opened or the options
        // menu is showing.
        return !editorLaunched&&!menu.shown;
    }

    @Override
    public void setupSession(){
        // The superclass runs first. Then the config path, config folder and working directory are
        // resolved in that order, because getWorkingDirectory can fall back to the config folder.
        super.setupSession();
        configPath=getConfigFilePath();
        configDir=getConfigDirectory();
        workingDir=getWorkingDirectory();
        // A missing config file is reported, the default path is used instead and saved, so the
        // next start does not fail the same way.
        if(!new File(configPath).exists()){
            toaster.showMessage("配置文件"+configPath+" not found!",null);
            saveConfigFile(configPath=defaultConfigPath);
        }
        // onCreate already built lanmetecConfig for the default path, so a new one is made only when
        // another file is in use.
        if(!defaultConfigPath.equals(configPath)) this.lanmetecConfig=new LanmetecConfig(this,configPath);
        // Each read checks properties for null first, so the settings file is loaded at most once
        // whichever key is read first. An absent key keeps the field's default.
        if(settingsStore.properties==null) settingsStore.load();
        String property=settingsStore.properties.getProperty("useQwerty");
        if(property!=null) useQwerty=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("useQwertyWindow");
        if(property!=null) useQwertyWindow=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("fullKeypad");
        if(property!=null) fullKeypad=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("showSB");
        if(property!=null) showStatusBar=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("showIPS");
        if(property!=null) showIps=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("useNotification");
        if(property!=null) useNotification=Boolean.parseBoolean(property);
        boolean ipsSupported=true;
        // Background running always uses the notification, whatever the stored preference.
        if(runInBackground) useNotification=true;
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("fastKeybLand");
        if(property!=null) longPressBackMenu=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("sdlMixerVolume");
        if(property!=null) sdlMixerVolume=Integer.parseInt(property);
        if(settingsStore.properties==null) settingsStore.load();
        property=settingsStore.properties.getProperty("fixAr43");
        if(property!=null) fixAr43=Boolean.parseBoolean(property);
        if(settingsStore.properties==null) settingsStore.load();
        // With no stored fitting type, screenFittingMode is set to 3.
        if(settingsStore.properties.getProperty("fittingType")==null) screenFittingMode=3;
        multiThreadSupported=JavaInterfaceLbochs.mtEnabled();
        String vMedia=null;
        int mediaCheck1=0;
        int mediaCheck2=0;
        String mediaCheck3=null;
        boolean mediaChecksSet=false;
        if(launchedFromIntent){
            vMedia=getIntent().getStringExtra("vMedia");
            if(vMedia!=null){
                // vMedia is a file name relative to workingDir. If the file exists and is not
                // already the hard disk image, it is mounted as the CD-ROM, unless the CD-ROM
                // already holds an image of that name. If the file is missing, a picker opens to
                // locate it, and the checks below are skipped.
                String mediaPath=workingDir+vMedia;
                boolean mediaFound;
                if(new File(mediaPath).exists()){
                    boolean onHardDisk=false;
                    if(lanmetecConfig.hasMasterDisk()){
                        StringBuffer buffer=new StringBuffer();
                        if(lanmetecConfig.readHardDisk(buffer,null,null)
                                &&new File(buffer.toString()).getName().equals(vMedia)) onHardDisk=true;
                    }
                    if(!onHardDisk&&lanmetecConfig.hasCdrom()){
                        StringBuffer buffer=new StringBuffer();
                        if(!(lanmetecConfig.readCdrom(buffer)&&new File(buffer.toString()).getName().equals(vMedia))){
                            lanmetecConfig.setCdrom(vMedia,true);
                        }
                    }
                    mediaFound=true;
                }
                else{
                    FilePicker mediaPicker=new FilePicker(this,new File(workingDir));
                    mediaPicker.fileIcon=getResources().getDrawable(R.drawable.disk);
                    mediaPicker.nameFilter=vMedia;
                    mediaPicker.listener=new VMediaListener(this,vMedia);
                    mediaPicker.cancelHandler=new ActivityCancelHandler(this);
                    mediaPicker.show();
                    mediaFound=false;
                }
                if(mediaFound){
                    String mediaChecks=getIntent().getStringExtra("vMediaChecks");
                    // vMediaChecks must hold at least three comma-separated parts, the first two
                    // being integers. They are read only when the media file was found.
                    if(mediaChecks!=null){
                        String[] checks=mediaChecks.split(",");
                        mediaCheck1=Integer.parseInt(checks[0]);
                        mediaCheck2=Integer.parseInt(checks[1]);
                        mediaCheck3=checks[2];
                        mediaChecksSet=true;
                    }
                }
            }
        }
        if(mediaChecksSet) ValidityItf.setMI(vMedia,mediaCheck1,mediaCheck2,mediaCheck3);
        String clockSync=lanmetecConfig.getClockSync();
        // Any clock sync value outside syncModes is replaced before the native side starts.
        if(!Arrays.asList(syncModes).contains(clockSync)) lanmetecConfig.setClockSync("realtime & rtcsync");
        if(sdlMixerVolume==0) toaster.showToast("警告：Audio Mixer音量为0",false,Color.YELLOW,Color.BLACK);
        JavaInterfaceLbochs.setSdlMixerVolume(sdlMixerVolume);
        SDLActivityExtItf.setManageTouchMouseButtons(true);
        SDLActivityExtItf.setScreenAR43(fixAr43);
        if(assetInstaller.isNewVersion()||assetInstaller.hasMissingAssets()) ValidityItf.resD();
        getAppName();
        ValidityItf.checkD();
        String expiry=ValidityItf.getD();
        if(expiry.length()!=0){
            SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd",Locale.US);
            try{
                Date date=format.parse(expiry);
                Date now=new Date();
                long days=TimeUnit.DAYS.convert(date.getTime()-now.getTime(),TimeUnit.MILLISECONDS)+1L;
                int remaining=days<0L?-1:days==0L?0:1;
            }catch(final ParseException exc){}
        }
        getAppName();
        ValidityItf.checkS();
        // savedStatePath is built only after workingDir is final, so saves and "-r" restores use
        // the same folder for the session.
        savedStatePath=workingDir+appName;
        keyboardView=new KeyboardController(this);
        // The pointer starts hidden and the PC keyboard controller disabled, until
        // setPointerVisible changes both.
        pointerIconVisible=false;
        SDLActivity.getSurface().setPointerIcon(getSDLPointerIcon());
        keyboardView.enabled=false;
        JavaInterface.setAppWorkDir(workingDir);
        if(launchedFromIntent&&mediaChecksSet){
            getAppName();
            ValidityItf.checkM();
        }
        // disable media whose image files are missing or not accessible
        if(lanmetecConfig.hasMasterDisk()){
            StringBuffer buffer=new StringBuffer();
            if(lanmetecConfig.readHardDisk(buffer,null,null)){
                File file=new File(toAbsolutePath(buffer.toString()));
                // Paths are resolved against workingDir. Hard disks and the shared folder must be
                // writable, while floppy and CD images only need to be readable. The vMedia file
                // name is exempt for the master disk, floppy and CD-ROM only.
                if(!file.getName().equals(vMedia)&&(!file.exists()||!file.canWrite())){
                    lanmetecConfig.setDiskMaster(null,null,null,false);
                    toaster.showToast("Invalid disk - disabled",false,Color.RED,-1);
                }
            }
        }
        if(lanmetecConfig.hasSlaveDisk()){
            StringBuffer buffer=new StringBuffer();
            if(lanmetecConfig.readSlaveDisk(buffer,null,null)){
                File file=new File(toAbsolutePath(buffer.toString()));
                if(!file.exists()||!file.canWrite()){
                    lanmetecConfig.setDiskSlave(null,null,null,false);
                    toaster.showToast("Invalid disk - disabled",false,Color.RED,-1);
                }
            }
        }
        if(lanmetecConfig.hasFloppy()){
            StringBuffer buffer=new StringBuffer();
            if(lanmetecConfig.readFloppyStatus(buffer)){
                File file=new File(toAbsolutePath(buffer.toString()));
                if(!file.getName().equals(vMedia)&&(!file.exists()||!file.canRead())){
                    lanmetecConfig.setFloppy(null,null,false,false);
                    toaster.showToast("Invalid floppy - disabled",false,Color.RED,-1);
                }
            }
        }
        if(lanmetecConfig.hasCdrom()){
            StringBuffer buffer=new StringBuffer();
            if(lanmetecConfig.readCdrom(buffer)){
                File file=new File(toAbsolutePath(buffer.toString()));
                if(!file.getName().equals(vMedia)&&(!file.exists()||!file.canRead())){
                    lanmetecConfig.setCdrom(null,false);
                    toaster.showToast("Invalid CD - disabled",false,Color.RED,-1);
                }
            }
        }
        if(lanmetecConfig.hasVvfatDisk()){
            StringBuffer buffer=new StringBuffer();
            if(lanmetecConfig.readVvfatDisk(buffer,null)){
                File file=new File(toAbsolutePath(buffer.toString()));
                if(!file.exists()||!file.canWrite()){
                    lanmetecConfig.setVvfatDisk(null,null,false);
                    toaster.showToast("Invalid shared disk - disabled",false,Color.RED,-1);
                }
            }
        }
        try{
            // The IPS display is off when the display_library line is absent or contains
            // "hideIPS". A read error keeps it on and is shown.
            String displayLibrary=lanmetecConfig.config.findSection("display_library");
            if(displayLibrary==null||displayLibrary.contains("hideIPS")) ipsSupported=false;
        }catch(final Exception exc){
            lanmetecConfig.showError(exc.getMessage());
        }
        statusBarSupported=ipsSupported;
        if(assetInstaller.abiChanged) toaster.showToast(Build.CPU_ABI+" Target CPU",false,-1,-1);
        if(oldConfigRenamed) toaster.showToast("Old config file renamed",false,Color.YELLOW,Color.BLACK);
        JavaInterfaceLbochs.setDefaultKeypad(fullKeypad);
        // threadMode follows the config only when multithreading is supported. Otherwise it stays
        // ST.
        if(multiThreadSupported) threadMode=lanmetecConfig.getThreading();
    }

    /**
     * Both accessors return the same DialogHelper field.
     */
    public static DialogHelper getToaster(Lbochs lbochs){
        return lbochs.toaster;
    }

    public static DialogHelper getDialogHelper(Lbochs lbochs){
        return lbochs.toaster;
    }

    /**
     * These three return the SDL singleton without a cast. getInstance casts it to this class,
     * which fails if the singleton is another activity.
     */
    public static SDLActivity getSdlActivity(){
        return SDLActivity.mSingleton;
    }

    public static SDLActivity getCurrentActivity(){
        return SDLActivity.mSingleton;
    }

    public static SDLActivity getSingleton(){
        return SDLActivity.mSingleton;
    }

    public static Lbochs getInstance(){
        return (Lbochs)SDLActivity.mSingleton;
    }

    @Override
    public void resetMenuState(){
        // Clears the superclass state and then every local menu flag. Each branch of
        // onMenuItemSelected and populateMenu calls it before setting a new flag.
        super.resetMenuState();
        openMainMenu=false;
        openInputMenu=false;
        openDisplayMenu=false;
        openDrivesMenu=false;
        openDiskMenu=false;
        openVideoMenu=false;
        openSoundMenu=false;
        openConfigMenu=false;
        openMoreConfigMenu=false;
        openManualConfigMenu=false;
        openSettingsMenu=false;
        openInputDeviceMenu=false;
        openRunMenu=false;
        openNetworkMenu=false;
        openCpuMenu=false;
        openBiosMenu=false;
        openPortsMenu=false;
    }

    public void addCpuOptions(List<String> list){
        // Intent and shortcut launches with a "CPU" extra offer only that level. Otherwise the
        // five levels are listed from 386 up to 686X64.
        if(launchedFromIntent||shortcutLaunch){
            String cpuModel=getIntent().getStringExtra("CPU");
            if(cpuModel!=null){
                list.add(cpuModel);
                return;
            }
        }
        list.add("386");
        list.add("486");
        list.add("586");
        list.add("686");
        list.add("686X64");
    }

    public String getConfigDirectory(){
        // Keeps the trailing slash: "/a/b/pc.bxrc" gives "/a/b/". A path with no "/" gives an
        // empty string, because lastIndexOf returns -1.
        return getConfigFilePath().substring(0,getConfigFilePath().lastIndexOf("/")+1);
    }

    public String getConfigFilePath(){
        // Intent and shortcut launches use their "cfgFilePath" extra. Otherwise the path is the
        // first line of the private file config.cfg written by saveConfigFile. A missing file or
        // an empty line gives the default path.
        if(launchedFromIntent||shortcutLaunch){
            String cfgPath=getIntent().getStringExtra("cfgFilePath");
            if(cfgPath!=null) return cfgPath;
        }
        String path=null;
        BufferedReader reader=null;
        try{
            FileInputStream stream=openFileInput("config.cfg");
            reader=new BufferedReader(new InputStreamReader(stream));
            path=reader.readLine();
        }catch(final IOException exc){
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(final IOException exc){}
            }
        }
        return path==null||path.length()==0?getDefaultConfigPath():path;
    }

    public String getDefaultConfigPath(){
        // lbochs.bxrc in the app's external files folder. initializeAsync installs the bundled
        // config there.
        return getExternalFilesDir(null).getAbsolutePath()+"/lbochs.bxrc";
    }

    public String toAbsolutePath(String path){
        // "disk.img" becomes workingDir plus "disk.img". A path starting with "/" is returned
        // unchanged. A null or empty path gives workingDir itself.
        if(path!=null&&path.length()!=0){
            return !path.startsWith("/")?workingDir+path:path;
        }
        return workingDir;
    }

    public Bitmap getNotificationBitmap(){
        // The source is chosen once and cached. It is the intent's icon bytes for intent launches,
        // then the shortcut's icon path, then the app icon.
        if(notificationBitmap==null){
            Bitmap bitmap;
            if(launchedFromIntent&&getIntent().hasExtra("notificationIcon")){
                byte[] iconData=getIntent().getByteArrayExtra("notificationIcon");
                bitmap=BitmapFactory.decodeByteArray(iconData,0,iconData.length);
            }
            else if(shortcutLaunch&&getIntent().hasExtra("shortcutIconPath")){
                String iconPath=getIntent().getStringExtra("shortcutIconPath");
                // A path made only of digits is a resource id saved by the shortcut. Any other
                // value is an image file, scaled to the platform's large notification icon size.
                if(iconPath.matches("(\\d)+")){
                    int iconRes=Integer.parseInt(iconPath);
                    bitmap=BitmapFactory.decodeResource(getResources(),iconRes);
                }
                else{
                    // An image that is gone or does not decode gives the default icon.
                    Bitmap image=BitmapFactory.decodeFile(iconPath);
                    bitmap=image==null?BitmapFactory.decodeResource(getResources(),R.drawable.iconsmall)
                            :Bitmap.createScaledBitmap(image,
                            getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),true);
                }
            }
            else bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.iconsmall);
            notificationBitmap=bitmap;
        }
        return notificationBitmap;
    }

    public String toRelativePath(String path){
        // Removes every occurrence of workingDir, not only a leading one. Null or empty gives "".
        if(path!=null&&path.length()!=0) return path.replace(workingDir,"");
        return "";
    }

    public void showHelpEditor(){
        // Opens the editor on the help config in the internal files folder. Like the config
        // editor, it sets editorLaunched so the next onStop does not pause.
        Intent intent=new Intent(this,EditConfig.class);
        intent.putExtra("viewType","help");
        intent.putExtra("helpCfgFilePath",
                getFilesDir().getAbsolutePath()+"/"+getResources().getString(R.string.help_cfg_file_name));
        editorLaunched=true;
        startActivity(intent);
    }

    public void saveConfigFile(String path){
        PrintWriter writer=null;
        try{
            // MODE_PRIVATE replaces the previous content. PrintWriter reports no write errors, and
            // a FileNotFoundException is ignored, so a failed save leaves the old path in place.
            FileOutputStream stream=openFileOutput("config.cfg",Context.MODE_PRIVATE);
            writer=new PrintWriter(stream);
            writer.write(path);
        }catch(final FileNotFoundException exc){
        }finally{
            if(writer!=null) writer.close();
        }
    }

    public final void showCreateShortcutDialog(){
        // Local dialog for creating a home screen shortcut. It holds the chosen icon, the CPU
        // radio buttons and the config file picked so far.
        class ShortcutDialog extends ChoiceDialog {
            public Bitmap iconBitmap;
            public String iconPath;
            public RadioGroup cpuRadios;
            public RadioButton rb386;
            public RadioButton rb486;
            public RadioButton rb586;
            public RadioButton rb686;
            public CheckBox x64Check;
            public ImageButton imageButton;
            /**
             * Starts at the active config. The two pickers open at this path, and the config
             * picker replaces it.
             */
            public String configFile=Lbochs.this.configPath;

            public ShortcutDialog(Activity activity,int layout,String title,int[] ids){
                super(activity,layout,title,Lbochs.this.getResources().getDrawable(R.drawable.iconsmall),ids);
            }

            @Override
            public void initContent(){
                ((TextView)findViewById(R.id.diagScConfigFile)).setText(Lbochs.this.configPath);
                ((TextView)findViewById(R.id.diagScName)).setText(Lbochs.this.appName);
                x64Check=findViewById(R.id.diagScX64);
                imageButton=findViewById(R.id.diagScImageSearch);
                (cpuRadios=findViewById(R.id.cpuRadios)).check(R.id.rb686);
                rb386=findViewById(R.id.rb386);
                rb486=findViewById(R.id.rb486);
                rb586=findViewById(R.id.rb586);
                rb686=findViewById(R.id.rb686);
                // one framed background colour per CPU choice
                GradientDrawable drawable=new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(Color.BLACK);
                drawable.setStroke(4,Color.YELLOW);
                rb386.setBackground(drawable);
                GradientDrawable drawable1=new GradientDrawable();
                drawable1.setShape(GradientDrawable.RECTANGLE);
                drawable1.setColor(Color.BLACK);
                drawable1.setStroke(4,Color.CYAN);
                rb486.setBackground(drawable1);
                GradientDrawable drawable2=new GradientDrawable();
                drawable2.setShape(GradientDrawable.RECTANGLE);
                drawable2.setColor(Color.BLACK);
                drawable2.setStroke(4,Color.GREEN);
                rb586.setBackground(drawable2);
                GradientDrawable drawable3=new GradientDrawable();
                drawable3.setShape(GradientDrawable.RECTANGLE);
                drawable3.setColor(Color.BLACK);
                drawable3.setStroke(4,Color.BLUE);
                rb686.setBackground(drawable3);
                GradientDrawable drawable4=new GradientDrawable();
                drawable4.setShape(GradientDrawable.RECTANGLE);
                drawable4.setColor(Color.BLACK);
                drawable4.setStroke(4,Color.MAGENTA);
                x64Check.setBackground(drawable4);
            }
        }
        final ShortcutDialog dialog=new ShortcutDialog(this,R.layout.dialog_shortcut,"创建快捷方式",
                new int[]{R.id.diagScButCreateSC,R.id.diagScSearch,R.id.diagScImageSearch,R.id.rb386,R.id.rb486,
                        R.id.rb586,R.id.rb686,R.id.diagScX64});
        dialog.showWithListener(new ChoiceDialog.SelectionListener(){
            @Override
            public boolean onSelected(int id){
                // Returns true only after the shortcut has been scheduled. Every other button, and
                // every failure, returns false.
                switch(id){
                  case R.id.diagScButCreateSC:{
                    String cfgFile=((TextView)dialog.findViewById(R.id.diagScConfigFile)).getText().toString();
                    String scName=((TextView)dialog.findViewById(R.id.diagScName)).getText().toString();
                    boolean copy=((CheckBox)dialog.findViewById(R.id.diagScCheckCopy)).isChecked();
                    String cpu;
                    // The x64 box wins and gives "686X64". Otherwise the checked radio gives the
                    // level, and having none checked aborts with an error.
                    if(dialog.x64Check.isChecked()) cpu="686X64";
                    else{
                        switch(((RadioGroup)dialog.findViewById(R.id.cpuRadios)).getCheckedRadioButtonId()){
                          case R.id.rb386:
                            cpu="386";
                            break;
                          case R.id.rb486:
                            cpu="486";
                            break;
                          case R.id.rb586:
                            cpu="586";
                            break;
                          case R.id.rb686:
                            cpu="686";
                            break;
                          default:
                            cpu=null;
                            break;
                        }
                    }
                    if(cpu==null){
                        Lbochs.this.toaster.showError("CPU not defined");
                        return false;
                    }
                    // A relative config name is resolved against configDir, and an absolute one is
                    // used as typed.
                    String cfgPath=!cfgFile.startsWith("/")?Lbochs.this.configDir+"/"+cfgFile:cfgFile;
                    Lbochs lbochs=Lbochs.this;
                    String iconPath=dialog.iconPath;
                    Bitmap iconBitmap=dialog.iconBitmap;
                    if(copy){
                        // copy the current configuration to the new file
                        try{
                            // Copying refuses an existing target, so a config is never
                            // overwritten. The active config is copied in 1024-character chunks
                            // into the new file.
                            File file=new File(cfgPath);
                            if(file.exists()){
                                lbochs.toaster.showError("File already exists!\nCopy Aborted");
                                return false;
                            }
                            file.createNewFile();
                            FileReader reader=new FileReader(lbochs.configPath);
                            FileWriter writer=new FileWriter(file);
                            char[] buffer=new char[1024];
                            int read;
                            while((read=reader.read(buffer,0,1024))!=-1) writer.write(buffer,0,read);
                            writer.close();
                            reader.close();
                        }catch(final IOException exc){
                            lbochs.toaster.showError(exc.getMessage());
                            return false;
                        }
                    }
                    // The shortcut's config keeps its CPU model if that model is valid for the
                    // chosen level. Otherwise, or when none is set, the level's default model is
                    // written.
                    LanmetecConfig config=new LanmetecConfig(lbochs,cfgPath);
                    String model=config.getCpuModel();
                    if(model!=null){
                        boolean found=false;
                        for(String candidate: config.getCpuModelsFor(cpu)){
                            if(candidate.equals(model)){
                                found=true;
                                break;
                            }
                        }
                        if(!found) model=config.getDefaultCpuModel(cpu);
                    }
                    else model=config.getDefaultCpuModel(cpu);
                    config.applyCpu(cpu,model);
                    // ShortcutCreator is posted to run later on this thread, with the chosen CPU,
                    // config, name and icon.
                    new Handler().post(new ShortcutCreator(lbochs,cpu,cfgPath,scName,iconBitmap,iconPath));
                    return true;
                  }
                  case R.id.diagScImageSearch:{
                    // The image is scaled into a 128×128 bitmap with CENTER fit, keeping its
                    // aspect. For example, 256×128 scales by 0.5 to 128×64 and sits 32 pixels
                    // down. An undecodable file leaves iconBitmap null and the CPU icons stay in
                    // use.
                    FilePicker imagePicker=new FilePicker(Lbochs.this,new File(dialog.configFile));
                    imagePicker.setExtensions(new String[]{".png",".jpg"});
                    imagePicker.listener=new FilePicker.FileSelectedListener(){
                        @Override
                        public void onFileSelected(File file){
                            dialog.iconPath=file.getAbsolutePath();
                            dialog.iconBitmap=BitmapFactory.decodeFile(dialog.iconPath);
                            Bitmap original=dialog.iconBitmap;
                            if(original!=null){
                                // scale the chosen image into a 128x128 icon
                                Matrix matrix=new Matrix();
                                matrix.setRectToRect(new RectF(0.0F,0.0F,original.getWidth(),original.getHeight()),
                                        new RectF(0.0F,0.0F,128.0F,128.0F),Matrix.ScaleToFit.CENTER);
                                dialog.iconBitmap=Bitmap.createBitmap(128,128,original.getConfig());
                                new Canvas(dialog.iconBitmap).drawBitmap(original,matrix,null);
                                ((ImageButton)dialog.findViewById(R.id.diagScImageSearch)).setImageBitmap(dialog.iconBitmap);
                            }
                        }
                    };
                    imagePicker.icon=Lbochs.this.getApplicationContext().getDrawable(R.drawable.image);
                    imagePicker.fileIcon=Lbochs.this.getApplicationContext().getDrawable(R.drawable.image);
                    imagePicker.show();
                    return false;
                  }
                  case R.id.diagScSearch:{
                    FilePicker cfgPicker=new FilePicker(Lbochs.this,new File(dialog.configFile));
                    cfgPicker.setExtensions(new String[]{".bxrc"});
                    cfgPicker.showNeutralButton=true;
                    cfgPicker.listener=new FilePicker.FileSelectedListener(){
                        @Override
                        public void onFileSelected(File file){
                            String path;
                            CheckBox copyBox;
                            boolean copyChecked;
                            if(file.isDirectory()){
                                // a directory was chosen: copy the current configuration into it
                                String name=new File(((TextView)dialog.findViewById(R.id.diagScConfigFile))
                                        .getText().toString()).getName();
                                path=file.getAbsolutePath()+"/"+name;
                                copyBox=dialog.findViewById(R.id.diagScCheckCopy);
                                copyChecked=true;
                            }
                            else{
                                path=file.getAbsolutePath();
                                copyBox=dialog.findViewById(R.id.diagScCheckCopy);
                                copyChecked=false;
                            }
                            copyBox.setChecked(copyChecked);
                            dialog.configFile=path;
                            ((TextView)dialog.findViewById(R.id.diagScConfigFile)).setText(dialog.configFile);
                        }
                    };
                    cfgPicker.icon=Lbochs.this.getApplicationContext().getDrawable(R.drawable.document);
                    cfgPicker.fileIcon=Lbochs.this.getApplicationContext().getDrawable(R.drawable.document);
                    cfgPicker.show();
                    return false;
                  }
                  case R.id.diagScX64:
                    // Checking x64 disables the lower levels and forces 686. The default icon
                    // changes only while no custom image has been chosen.
                    if(dialog.x64Check.isChecked()){
                        dialog.rb386.setEnabled(false);
                        dialog.rb486.setEnabled(false);
                        dialog.rb586.setEnabled(false);
                        dialog.cpuRadios.check(R.id.rb686);
                        if(dialog.iconBitmap==null) dialog.imageButton.setImageResource(R.drawable.icon686x64);
                    }
                    else{
                        dialog.rb386.setEnabled(true);
                        dialog.rb486.setEnabled(true);
                        dialog.rb586.setEnabled(true);
                        if(dialog.iconBitmap==null) dialog.imageButton.setImageResource(R.drawable.icon686);
                    }
                    return false;
                  case R.id.rb386:
                    // Each CPU radio swaps in its default icon, unless a custom image is already
                    // set.
                    if(dialog.iconBitmap==null) dialog.imageButton.setImageResource(R.drawable.icon386);
                    return false;
                  case R.id.rb486:
                    if(dialog.iconBitmap==null) dialog.imageButton.setImageResource(R.drawable.icon486);
                    return false;
                  case R.id.rb586:
                    if(dialog.iconBitmap==null) dialog.imageButton.setImageResource(R.drawable.icon586);
                    return false;
                  case R.id.rb686:
                    if(dialog.iconBitmap==null){
                        if(dialog.x64Check.isChecked()) dialog.imageButton.setImageResource(R.drawable.icon686x64);
                        else dialog.imageButton.setImageResource(R.drawable.icon686);
                    }
                    return false;
                  default:
                    return false;
                }
            }
        });
    }

    @Override
    public String[] getArguments(){
        // The native side always gets "-q" and "-f" with the config path. "-r" with the saved
        // state path is added only when that path exists.
        if(!new File(savedStatePath).exists()) return new String[]{"-q","-f",configPath};
        return new String[]{"-q","-f",configPath,"-r",savedStatePath};
    }

    @Override
    public String[] getLibraries(){
        // SDL2 plus a CPU-specific emulator library named from getCpuModel, for example
        // "lbochs686".
        return new String[]{"SDL2","lbochs"+getCpuModel()};
    }

    @Override
    public String getAppName(){
        // Intent and shortcut launches may rename the app through the "appName" extra. Otherwise
        // the app_name resource is used.
        if(launchedFromIntent||shortcutLaunch){
            String name=getIntent().getStringExtra("appName");
            if(name!=null) return name;
        }
        return getResources().getString(R.string.app_name);
    }

    @Override
    public String getSettingsFileName(){
        // Normal launches share settings.dat. Intent and shortcut launches get a settings file
        // named after their app name, so each keeps separate preferences.
        if(!shortcutLaunch&&!launchedFromIntent) return "settings.dat";
        return "settings_"+getAppName().replaceAll("\b+","_")+".dat";
    }

    /**
     * Fixed capability answers given to the superclass. Of these hooks, only useSoftKeyboard
     * depends on state.
     */
    @Override
    public boolean supportsMousePad(){
        return true;
    }

    @Override
    public boolean supportsKeyRepeat(){
        return true;
    }

    @Override
    public boolean supportsKeyPad(){
        return true;
    }

    @Override
    public boolean supportsRunInBackground(){
        return true;
    }

    @Override
    public boolean useSoftKeyboard(){
        // The system soft keyboard is used whenever the PC keyboard is off for the current window
        // mode.
        return !isQwertyEnabled();
    }

    @Override
    public boolean supportsScreenshot(){
        return true;
    }

    @Override
    public boolean hasJoystick(){
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        // Before the native side reports start, the keyboard is left alone. Afterwards, every
        // configuration change rebuilds and re-shows it.
        if(!started) return;
        refreshKeyboard();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // startTracking is what lets onKeyLongPress be delivered for this key. Returning true keeps the default Back handling from running on
        // key down. This applies only in portrait or when the PC keyboard is off.
        if(keyCode==KeyEvent.KEYCODE_BACK&&longPressBackMenu&&(isPortrait()||!isQwertyEnabled())){
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode,KeyEvent event){
        // A long Back press calls onBackPressed. The following up event carries
        // FLAG_CANCELED_LONG_PRESS and is swallowed in onKeyUp.
        if(longPressBackMenu&&keyCode==KeyEvent.KEYCODE_BACK){
            onBackPressed();
            return true;
        }
        return super.onKeyLongPress(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event){
        // the long press already opened the menu
        if((event.getFlags()&KeyEvent.FLAG_CANCELED_LONG_PRESS)!=0) return true;
        // A short Back press toggles the keyboard under the same conditions that onKeyDown used to
        // start tracking it.
        if(keyCode==KeyEvent.KEYCODE_BACK&&longPressBackMenu&&(isPortrait()||!isQwertyEnabled())){
            toggleKeyboard();
            return true;
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // The keyboard is refreshed only when the app is no longer windowed.
        if(!isInWindowedMode()) refreshKeyboard();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,Configuration configuration){
        super.onPictureInPictureModeChanged(isInPictureInPictureMode,configuration);
        // Entering picture-in-picture hides the PC keyboard. Leaving does not show it again.
        if(isInPictureInPictureMode) keyboardView.hideKeyboard();
    }

    @Override
    public boolean supportsPip(){
        return true;
    }

    @Override
    public boolean supportsMultiWindow(){
        return true;
    }

    /**
     * Threading modes. MT is chosen when the threading menu item is checked and ST otherwise. ST
     * is the default for threadMode.
     */
    public enum ThreadMode {
        ST,
        MT
    }
}

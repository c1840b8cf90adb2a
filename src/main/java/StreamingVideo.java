/*
 * MIDlet that starts the application. Its constructor builds an INFO form, starts one MIDI player
 * from a bundled resource and prepares a second; if the second cannot be prepared, it sets
 * singlePlayer. startApp shows the SplashCanvas menu or, depending on AdManager.checkTrial, an
 * activation form whose code is compared with one derived from the device id. Static fields share
 * the display, players and saved settings with other screens. saveSettings and loadSettings keep
 * six strings in one record store in a fixed order.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class StreamingVideo
extends MIDlet
        implements CommandListener, ItemCommandListener
{
  /**
   * Set in startApp and cleared in destroyApp; VideoPlayer shows all its screens through it.
   */
  public static Display display;
  public static MIDlet midlet;
  public static Player introPlayer = null;
  /**
   * Only realized and prefetched, never started here; stays null when its setup fails.
   */
  public static Player stationPlayer = null;
  /**
   * Read once by each VideoPlayer constructor to size its player array to one or two slots.
   */
  public static boolean singlePlayer = false;
  private SplashCanvas mainMenu;
  private static Form infoForm;
  /**
   * Diagnostic text; each logMessage call adds one line ended by a newline.
   */
  private static StringBuffer log = new StringBuffer();
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);
  /**
   * Becomes true only when loadSettings finds exactly six records.
   */
  public static boolean settingsLoaded = false;
  /**
   * The six saved values below are stored as records 1 to 6 in this field order.
   */
  public static String savedName;
  public static String savedUrl;
  public static String savedTime;
  public static String savedSize;
  public static String savedTotalParts;
  public static String savedStartPart;

  private Form activationForm;
  private TextField activationCodeField;
  /**
   * Type 8 is the Command.ITEM value, as for adLinkCommand.
   */
  private Command activateCommand = new Command("Activate", 8, 2);
  private Command adLinkCommand = new Command("AdLink", 8, 2);
  /**
   * Result of checkTrial; shown as the PID and used to derive the expected activation code.
   */
  private static String deviceId;
  public static AdBanner adInfo= null;

  public StreamingVideo(){
    midlet = this;

    infoForm = new Form("INFO");
    infoForm.addCommand(exitCommand);
    infoForm.setCommandListener(this);

    try
    {
      // Realize and prefetch before start, so the MIDI resource is fully loaded before playback
      // begins.
      introPlayer = Manager.createPlayer(getClass().getResourceAsStream("/loading1.mid"), "audio/midi");
      introPlayer.realize();
      introPlayer.prefetch();
      introPlayer.start();
    }
    catch (Exception ex)
    {
      // On failure the supported types and protocols are logged as well, to show what the device
      // can play.
      logSupportedContent();
      logMessage("In StreamingVideo(): loadPlayer " + ex.toString());
    }

    try
    {
      stationPlayer = Manager.createPlayer(getClass().getResourceAsStream("/loading2.mid"), "audio/midi");
      stationPlayer.realize();
      stationPlayer.prefetch();
    }
    catch (Exception ex)
    {
      // Failure to prepare a second player is taken to mean only one can exist, so VideoPlayer
      // will use a single slot.
      singlePlayer = true;
      stationPlayer = null;
      logMessage("In StreamingVideo(): stationPlayer - singlePlayer is true " + ex.toString());
    }
  }

  public void startApp(){
      display = Display.getDisplay(this);
	    mainMenu = new SplashCanvas(display);

      // Any result other than the two status strings checked below is treated as a device id
      // needing activation.
      deviceId = AdManager.checkTrial(true);

      if(deviceId == "OK" || deviceId == "TRIAL"){
            display.setCurrent(mainMenu);
      }else{
            adInfo = AdManager.selectAd(deviceId, 1);
            activationForm = new Form("Activation");

            if(adInfo != null){
              // HYPERLINK appearance plus a default command lets selecting the image fire
              // commandAction(Command, Item).
              ImageItem adImageItem = new ImageItem(null, adInfo.getImage(), ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
              adImageItem.setItemCommandListener(this);
              adImageItem.setDefaultCommand(adLinkCommand);
              activationForm.append(adImageItem);
            }
            // At most 8 numeric characters, matching the length check done on Activate.
            activationCodeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
            activationForm.append(activationCodeField);
            activationForm.append(new StringItem(null, "PID: " + deviceId + "\n"));
            activationForm.append("Like this product? Buy the activation code $1.99 from http://www.videoshop.example");
            activationForm.addCommand(activateCommand);
            activationForm.addCommand(exitCommand);
            activationForm.setCommandListener(this);
            display.setCurrent(activationForm);
      }
  }

  public void pauseApp(){}

  public void destroyApp(boolean unconditional){
    display = null;
    System.gc();
  }

  /**
   * The ad link opens adInfo.url through the platform and then exits the MIDlet. The exit happens
   * even if initTrial or the request throws, since the exception is swallowed.
   */
  public void commandAction(Command cmd, Item item){
      if(cmd == adLinkCommand){
          try{
              AdManager.initTrial();
              platformRequest(adInfo.url);
          }catch(Exception ex){}
          destroyApp(true);
          notifyDestroyed();
      }
  }

  /**
   * Activate checks the length first, then compares the entry with AdManager.toDigits(deviceId).
   * Only a match saves the trial data and opens the main menu; anything else shows a two second
   * error alert.
   */
  public void commandAction(Command cmd, Displayable disp){

      if(cmd == activateCommand){
          Alert alert;
          // For example, a 7 digit entry gives a 3 second alert, after which the display returns
          // to the activation form.
          if(activationCodeField.size() != 8){
                alert = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
                alert.setTimeout(3000);
                display.setCurrent(alert);
                return;
          }

          String activationCode = activationCodeField.getString();
          String expectedCode = AdManager.toDigits(deviceId);
          boolean activated = false;
          if(activationCode.equals(expectedCode)){
              activated = true;
              AdManager.saveTrial(deviceId, expectedCode, 50);
          }

          if(activated){
              display.setCurrent(mainMenu);
              return;
          }

          alert = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
          alert.setTimeout(2000);
          display.setCurrent(alert);
          return;
      }

      if (cmd == exitCommand)
      {
              try
              {
                  // Throws when introPlayer is null because its creation failed; the catch lets
                  // the exit go ahead.
                  introPlayer.stop();
              }
              catch (Exception ex){}
              destroyApp(false);
              notifyDestroyed();
      }
  }

  private static void logMessage(String msg)
  {
    log.append(msg + "\n");
  }

  private static void logSupportedContent()
  {
    // A null argument asks for all supported content types and all protocols.
    String[] contentTypes = Manager.getSupportedContentTypes(null);
    String[] protocols = Manager.getSupportedProtocols(null);

    logMessage("\nSupportedContentTypes:");
    for (int i = 0; i < contentTypes.length; i++) {
      logMessage(contentTypes[i]);
    }
    logMessage("\nSupportedProtocols:");
    for (int i = 0; i < protocols.length; i++) {
      logMessage(protocols[i]);
    }
    logMessage("\nStreamableContent:");
    // The property may be null, which the concatenation in logMessage turns into the text "null".
    logMessage(System.getProperty("streamable.contents"));
  }

  /**
   * Substring match over all supported types; throwing lets the caller show the message in its
   * error screen.
   */
  public static void checkVideoSupport()
    throws Exception
  {
    String videoType = "video/3gpp";
    String[] supportedTypes = Manager.getSupportedContentTypes(null);

    for (int i = 0; i < supportedTypes.length; i++)
      if (supportedTypes[i].indexOf(videoType) != -1)
      {
        return;
      }
    throw new Exception("Can't support type " + videoType);
  }

  /**
   * Replaces the whole store so the six new records get ids 1 to 6 in a fresh store, the ids
   * loadSettings reads back. A null argument throws at getBytes and is only logged, which leaves
   * fewer than six records, so the next load skips them.
   */
  public static void saveSettings(String name, String url, String time, String size, String totalParts, String startPart)
  {
    try
    {
      String recordStoreName = "MySetting";
      RecordStore recordStore = null;
      String[] recordList = RecordStore.listRecordStores();

      // listRecordStores returns null when this MIDlet owns no record stores, and then there is
      // nothing to delete.
      if (recordList != null)
      {
        try{RecordStore.deleteRecordStore(recordStoreName);}catch(Exception ex){logMessage(ex.toString());}
      }
      recordStore = RecordStore.openRecordStore(recordStoreName, true);

      // Each static field is updated before its record is written, so the fields change even if a
      // later write fails.
      savedName = name;
      byte[] data = savedName.getBytes();
      recordStore.addRecord(data, 0, data.length);

      savedUrl = url;
      data = savedUrl.getBytes();
      recordStore.addRecord(data, 0, data.length);

      savedTime = time;
      data = savedTime.getBytes();
      recordStore.addRecord(data, 0, data.length);

      savedSize = size;
      data = savedSize.getBytes();
      recordStore.addRecord(data, 0, data.length);

      savedTotalParts = totalParts;
      data = savedTotalParts.getBytes();
      recordStore.addRecord(data, 0, data.length);

      savedStartPart = startPart;
      data = savedStartPart.getBytes();
      recordStore.addRecord(data, 0, data.length);

      recordStore.closeRecordStore();
    }
    catch (Exception ex)
    {
      logMessage(ex.toString());
    }
  }

  public static void loadSettings() {
    try
    {
      String recordStoreName = "MySetting";
      RecordStore recordStore = null;
      // Creating when missing means a first run opens an empty store, which fails the count check
      // below.
      recordStore = RecordStore.openRecordStore(recordStoreName, true );

      // With any other count the saved fields and settingsLoaded keep their current values.
      if(recordStore.getNumRecords() == 6)
      {
        settingsLoaded = true;
        byte[] data = recordStore.getRecord(1);
        savedName = new String(data);
        data = recordStore.getRecord(2);
        savedUrl = new String(data);
        data = recordStore.getRecord(3);
        savedTime = new String(data);
        data = recordStore.getRecord(4);
        savedSize = new String(data);
        data = recordStore.getRecord(5);
        savedTotalParts = new String(data);
        data = recordStore.getRecord(6);
        savedStartPart = new String(data);
      }

      recordStore.closeRecordStore();
    }
    catch (Exception ex)
    {
      logMessage(ex.toString());
    }
  }
}

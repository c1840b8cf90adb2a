/*
 * Drives the video selection screens. The constructor starts the station player if one exists,
 * builds the options list and shows a warning form. That form's commands lead to the options list,
 * to a CardScreen when the file connection API is present, or to exit. Choosing an option fills
 * six parallel arrays, either with several rows through showList or with one slot from saved
 * settings or the month's pick through showEditForm. Go then passes one index of those arrays to a
 * new VideoPlayer, and every command first stops and closes the station player.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class VideoMenu extends Form implements CommandListener
{
    /**
     * Edit form for a single video, rebuilt by each showEditForm; its text fields are read back
     * when the custom Go fires.
     */
    private Form myVideoForm;
    private Form webForm;

    private TextField nameField;
    private TextField urlField;
    private TextField timeField;
    private TextField sizeField;
    private TextField totalPartsField;
    private TextField startPartField;

    private List videoList;
    private List optionsList;
    /**
     * Parallel arrays in which index i of each describes the same video. All six are replaced
     * together, and after showList their length equals the list size, so the selected index reads
     * a matching entry from each.
     */
    private String[] names;
    private String[] urls;
    private String[] times;
    private String[] sizes;
    private String[] totalParts;
    private String[] startParts;
    private Command exitCommand;
    private Command backCommand;
    private Command playCommand;
    private Command playCustomCommand;
    private Command selectCommand;
    private Command defaultCommand;
    private Command webCommand;
    private Command cardCommand;
    
    private int W, H;
    private Image bgImg, cImg;

    public VideoMenu(int width, int height)
    {
        super("Video Station");

        exitCommand = new Command("Exit", Command.EXIT, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        // Both Go commands share a label; commandAction tells them apart by identity, one set on
        // the video list and the other on the edit form.
        playCommand = new Command("Go", Command.ITEM, 1);
        playCustomCommand = new Command("Go", Command.ITEM, 1);
        selectCommand = new Command("Select", Command.ITEM, 1);
        defaultCommand = new Command("Default", Command.ITEM, 1);
        // Though typed BACK, this command leads forward from the warning to the options list.
        webCommand = new Command("Web", Command.BACK, 2);
        cardCommand = new Command("Card", Command.ITEM, 1);

        W = width;
        H = height;

        try
        {
            // Started here and stopped by the first command of any kind.
            if(StreamingVideo.stationPlayer!= null)
                StreamingVideo.stationPlayer.start();

            // If either image resource is missing, the exception ends the constructor in the empty
            // catch, and the warning form is never shown.
            bgImg = Image.createImage("/bg.png");
            cImg = Image.createImage("/cg.png");

            optionsList = new List("Options", List.IMPLICIT);
            optionsList.append("[Demo]", cImg);
            optionsList.append("[MyVideo]", cImg);
            optionsList.append("[Trailer]", cImg);
            optionsList.append("[Video]", cImg);

            optionsList.setSelectCommand(selectCommand);
            optionsList.addCommand(exitCommand);
            optionsList.setCommandListener(this);

            // A non-null value means the optional file connection API is present, which adds the
            // memory card advice and the Card command.
            String fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");

            String msg = "Play video from web via airtime is expensive! Please exit if you don't have monthly unlimited data access package!!!";

            if(fileConnectionVersion!=null)
            {
                msg += "\nLooks like your phone support JSR75. We recommend you download video to you memory card via cable or bluetooth and then play it from there.";
            }

            webForm = new Form("WARNING");
            webForm.append(msg);

            webForm.addCommand(webCommand);
            webForm.addCommand(exitCommand);
            if(fileConnectionVersion!=null)
            {
                webForm.addCommand(cardCommand);
            }

            webForm.setCommandListener(this);

            StreamingVideo.display.setCurrent(webForm);
        }
        catch(Exception ex)
        {
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        try
        {
            // Runs for every command. Once the player is closed, later stop calls throw and are
            // ignored, as is a null player.
            StreamingVideo.stationPlayer.stop();
            StreamingVideo.stationPlayer.close();
        }
        catch(Exception ex){}
        
        if(c==cardCommand)
        {
            // CardScreen receives the warning form together with the screen size.
            CardScreen cs = new CardScreen(webForm, W, H);
            StreamingVideo.display.setCurrent(cs);

            return;
        }

        if(c==webCommand)
        {
            StreamingVideo.display.setCurrent(optionsList);
            return;
        }

        if(c==playCommand)
        {
            // Index into the arrays filled by showList; the list and the arrays come from the same
            // table, so their entries line up.
            int index = videoList.getSelectedIndex();
            
            System.gc();
            Runtime.getRuntime().gc();

            // The last argument is false for list playback and true for the edit form below.
            new VideoPlayer(videoList, names[index], urls[index], times[index], sizes[index], totalParts[index], startParts[index], W, H, false);

            return;
        }
        
        if(c==playCustomCommand)
        {
            System.gc();
            Runtime.getRuntime().gc();

            // Edited text overwrites slot 0 before playing, replacing whatever showEditForm
            // prefilled.
            names[0] = nameField.getString();

            urls[0] = urlField.getString();

            times[0] = timeField.getString();

            sizes[0] = sizeField.getString();

            totalParts[0] = totalPartsField.getString();

            startParts[0] = startPartField.getString();

            new VideoPlayer(myVideoForm, names[0], urls[0], times[0], sizes[0], totalParts[0], startParts[0], W, H, true);

            return;
        }

        if(c==backCommand)
        {
            StreamingVideo.display.setCurrent(optionsList);
            return;
        }
      
        if(c==defaultCommand)
        {
            pickMonthlyVideo();

            return;
        }

        if(c==exitCommand)
        {
            // notifyDestroyed ends the MIDlet without calling destroyApp; display is cleared
            // first.
            StreamingVideo.display = null;
            StreamingVideo.midlet.notifyDestroyed();
            return;
        }

        if(c==selectCommand)
        {
            // Options are matched by label text, so these strings must stay identical to the ones
            // appended in the constructor.
            String selectedOption = optionsList.getString(optionsList.getSelectedIndex());

            if(selectedOption.equals("[MyVideo]"))
            {
                StreamingVideo.loadSettings();

                // The saved values fill slot 0. Without saved settings, the monthly pick is used
                // instead.
                if(StreamingVideo.settingsLoaded)
                {
                    names = new String[1];
                    urls = new String[1];
                    times = new String[1];
                    sizes = new String[1];
                    totalParts = new String[1];
                    startParts = new String[1];

                    names[0] = StreamingVideo.savedName;
                    urls[0] = StreamingVideo.savedUrl;
                    times[0] = StreamingVideo.savedTime;
                    sizes[0] = StreamingVideo.savedSize;
                    totalParts[0] = StreamingVideo.savedTotalParts;
                    startParts[0] = StreamingVideo.savedStartPart;
                    
                    showEditForm();
                }
                else
                {
                    pickMonthlyVideo();
                }

                return;
            }

            if(selectedOption.equals("[Trailer]"))
            {
                // Columns per row are name, base URL, duration, size, total parts and start part;
                // showList copies them in that order.
                String videos[][] =
                {
                    {"AmericanStewardess", "http://www.streamhost.example/3gp/Trailer/", "00:02:06", "2.23MB", "14", "1"},
                    {"BasicInstinctII", "http://www.streamhost.example/3gp/Trailer/", "00:02:40", "2.67MB", "17", "1"},
                    {"CurseOfTheGoldenFlower", "http://www.streamhost.example/3gp/Trailer/", "00:01:45", "1.75MB", "11", "1"},
                    {"HappyFeetPenguinDance", "http://www.streamhost.example/3gp/Trailer/", "00:01:06", "701KB", "7", "1"},
                    {"Munich", "http://www.streamhost.example/3gp/Trailer/", "00:02:25", "2.48MB", "16", "1"},
                    {"SexIsZero", "http://www.streamhost.example/3gp/Trailer/", "00:03:19", "3.34MB", "22", "1"},
                    {"SpiderMan3", "http://www.streamhost.example/3gp/Trailer/", "00:02:35", "1.43MB", "17", "1"},
                    {"TheDarkKnight", "http://www.streamhost.example/3gp/Trailer/", "00:02:30", "2.52MB", "16", "1"},
                    {"XMan3", "http://www.streamhost.example/3gp/Trailer/", "00:01:39", "1.69MB", "11", "1"},
                };

                showList(videos, selectedOption);

                return;
            }
            
            if(selectedOption.equals("[Video]"))
            {
                String videos[][] =
                {
                    {"cineevideo", "http://www.streamhost.example/3gp/Video/", "00:03:23", "1.81MB", "17", "1"},
                    {"free3gpvideo", "http://www.streamhost.example/3gp/Video/", "00:13:39", "6.92MB", "50", "1"},
                };

                showList(videos, selectedOption);

                return;
            }
            
            if(selectedOption.equals("[Demo]"))
            {
                // Demo rows carry LocalFile in the URL column instead of a web address.
                String videos[][] =
                {
                    {"demo1", "LocalFile", "00:00:16", "298KB", "3", "1"},
                    {"demo2", "LocalFile", "00:00:35", "285KB", "3", "1"}
                };

                showList(videos, selectedOption);

                return;
            }
        }

        return;
    }

    /**
     * Copies the table into the parallel arrays and shows a new implicit list of the names, so
     * selecting a row fires playCommand with that row's index.
     */
    private void showList(String videos[][], String title)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        names = new String[videos.length];
        urls = new String[videos.length];
        times = new String[videos.length];
        sizes = new String[videos.length];
        totalParts = new String[videos.length];
        startParts = new String[videos.length];

        for(int index=0; index<videos.length; index++)
        {
            names[index] = videos[index][0];
            urls[index] = videos[index][1];
            times[index] = videos[index][2];
            sizes[index] = videos[index][3];
            totalParts[index] = videos[index][4];
            startParts[index] = videos[index][5];
        }

        videoList = new List(title, List.IMPLICIT);
        for(int index=0; index<videos.length; index++)
        {
            videoList.append(names[index], bgImg);
        }

        videoList.setSelectCommand(playCommand);
        videoList.addCommand(backCommand);
        videoList.setCommandListener(this);

        // Fonts are set per element after appending, so every row gets the small bold font.
        for(int index=0; index<videoList.size(); index++)
        {
            videoList.setFont(index, font);
        }

        StreamingVideo.display.setCurrent(videoList);
    }
    
    /**
     * Picks one of six rows by month and opens the edit form with it.
     */
    private void pickMonthlyVideo()
    {
        String monthlyVideos[][] =
        {
            {"AmericanPie5", "http://www.streamhost.example/3gp/", "01:41:47", "97.9MB", "636", "1"},
            {"NationalTreasure2", "http://www.streamhost.example/3gp/", "02:09:31", "155MB", "805", "1"},
            {"SpiderMan3", "http://www.streamhost.example/3gp/", "02:10:27", "102MB", "814", "1"},
            {"TheBankJob", "http://www.streamhost.example/3gp/", "02:10:27", "102MB", "814", "1"},
            {"SexIsZero", "http://www.streamhost.example/3gp/", "01:36:46", "98.2MB", "720", "1"},
            {"TheDayAfterTomorrow", "http://www.streamhost.example/3gp/", "02:10:27", "102MB", "814", "1"},
        };

        // Date.toString begins with the day abbreviation and a space, so characters 4 to 6 hold
        // the month abbreviation, such as Mar.
        String now = Calendar.getInstance().getTime().toString();
        String month = now.substring(4,7);

        // Months map onto rows in two cycles: January to June give rows 0 to 5, and July to
        // December give them again, so Mar and Sep both give 2. Index 4 stays when the text
        // matches no month.
        int index = 4;

        if(month.equals("Jan"))
        {
            index = 0;
        }

        if(month.equals("Feb"))
        {
            index = 1;
        }

        if(month.equals("Mar"))
        {
            index = 2;
        }

        if(month.equals("Apr"))
        {
            index = 3;
        }

        if(month.equals("May"))
        {
            index = 4;
        }

        if(month.equals("Jun"))
        {
            index = 5;
        }

        if(month.equals("Jul"))
        {
            index = 0;
        }

        if(month.equals("Aug"))
        {
            index = 1;
        }

        if(month.equals("Sep"))
        {
            index = 2;
        }

        if(month.equals("Oct"))
        {
            index = 3;
        }

        if(month.equals("Nov"))
        {
            index = 4;
        }

        if(month.equals("Dec"))
        {
            index = 5;
        }

        // One-element arrays, so showEditForm and the custom Go work on slot 0.
        names = new String[1];
        urls = new String[1];
        times = new String[1];
        sizes = new String[1];
        totalParts = new String[1];
        startParts = new String[1];

        names[0] = monthlyVideos[index][0];
        urls[0] = monthlyVideos[index][1];
        times[0] = monthlyVideos[index][2];
        sizes[0] = monthlyVideos[index][3];
        totalParts[0] = monthlyVideos[index][4];
        startParts[0] = monthlyVideos[index][5];

        showEditForm();
    }

    /**
     * Prefills six fields from slot 0 of the arrays; callers must fill that slot first.
     */
    private void showEditForm()
    {
        myVideoForm = new Form("My3GPVideo");
        myVideoForm.append("Please following the instruction on http://www.streamhost.example/j2me.php?url=J2ME/StreamingVideo.html to setup your own 3gp video.\n");

        // TextField throws IllegalArgumentException when the initial text exceeds the maximum
        // size, so a prefilled name over 30 characters or a URL over 80 stops the form from being
        // built.
        nameField = new TextField("Name: ", names[0], 30, TextField.EMAILADDR);
        urlField = new TextField("URL: ", urls[0], 80, TextField.URL);
        timeField = new TextField("Time: ", times[0], 10, TextField.EMAILADDR);
        sizeField = new TextField("Size: ", sizes[0], 10, TextField.EMAILADDR);
        totalPartsField = new TextField("TotalParts: ", totalParts[0], 10, TextField.EMAILADDR);
        startPartField = new TextField("StartPart: ", startParts[0], 10, TextField.EMAILADDR);
        
        myVideoForm.append(nameField);
        myVideoForm.append(urlField);
        myVideoForm.append(timeField);
        myVideoForm.append(sizeField);
        myVideoForm.append(totalPartsField);
        myVideoForm.append(startPartField);

        // Go reads these fields, Back returns to the options list, and Default refills them with
        // the month's pick.
        myVideoForm.addCommand(playCustomCommand);
        myVideoForm.addCommand(backCommand);
        myVideoForm.addCommand(defaultCommand);

        myVideoForm.setCommandListener(this);

        StreamingVideo.display.setCurrent(myVideoForm);
    }
}

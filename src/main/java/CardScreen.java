import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Browses the memory card, starting at its roots. Selecting a folder opens it, Back goes up and,
 * at the roots, returns to the screen it was given. Selecting a file plays it as a chunked video.
 */
public final class CardScreen extends List implements CommandListener
{
    /**
     * The file being played. VideoPlayer reads its stream, and opens it again on rewind.
     */
    public static FileConnection cardConnection;

    private Displayable previous;
    // The folder shown, such as "file:///root1/video/"; null while the roots are shown.
    private String folder;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command playCommand = new Command("Go", Command.ITEM, 1);

    private int W, H;

    public CardScreen(Displayable prevScreen, int width, int height)
    {
        super("Card", List.IMPLICIT);

        previous = prevScreen;
        W = width;
        H = height;

        setSelectCommand(playCommand);
        addCommand(backCommand);
        setCommandListener(this);

        showFolder(null);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c==backCommand)
        {
            if(folder == null)
            {
                StreamingVideo.display.setCurrent(previous);
                return;
            }
            // "file:///root1/video/" goes up to "file:///root1/"; a root goes up to the roots.
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            showFolder(slash < "file:///".length() ? null : folder.substring(0, slash + 1));
            return;
        }

        if(c==playCommand)
        {
            String name = getString(getSelectedIndex());
            String url = (folder == null ? "file:///" : folder) + name;

            // Roots and folders end with '/'.
            if(name.endsWith("/"))
            {
                showFolder(url);
            }
            else
            {
                play(url, name);
            }
        }
    }

    /**
     * Lists the roots when url is null, else the folder's entries.
     */
    private void showFolder(String url)
    {
        try
        {
            Enumeration entries;
            if(url == null)
            {
                entries = FileSystemRegistry.listRoots();
            }
            else
            {
                FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
                entries = fc.list();
                fc.close();
            }

            deleteAll();
            while(entries.hasMoreElements())
            {
                append((String)entries.nextElement(), null);
            }
            folder = url;
            setTitle(url == null ? "Card" : url);
        }
        catch(Exception ex)
        {
            showError(ex);
        }
    }

    /**
     * The part count comes from the chunk header: one skipped int, then the count. The time is not
     * known before the chunks are played.
     */
    private void play(String url, String name)
    {
        try
        {
            cardConnection = (FileConnection)Connector.open(url, Connector.READ);
            DataInputStream in = cardConnection.openDataInputStream();
            in.readInt();
            int parts = in.readInt();
            in.close();

            String size = (cardConnection.fileSize() / 1024) + "KB";

            // The VideoPlayer constructor sets the current screen itself.
            new VideoPlayer(this, name, url, "--:--:--", size, String.valueOf(parts), "1", W, H, false);
        }
        catch(Exception ex)
        {
            showError(ex);
        }
    }

    private void showError(Exception ex)
    {
        Alert alert = new Alert("Card", ex.toString(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        StreamingVideo.display.setCurrent(alert, this);
    }
}

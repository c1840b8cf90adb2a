import javax.microedition.lcdui.Image;

/**
 * One loaded ad: the link that selecting it opens, and its frames (one for PNG or JPEG, one or
 * more for GIF).
 */
public final class AdBanner
{
    public String url;
    private Image[] images;

    public AdBanner(String clickUrl, Image[] frames)
    {
        url = clickUrl;
        images = frames;
    }

    /**
     * The first frame, or null when the banner has none.
     */
    public Image getImage()
    {
        if(images == null || images.length == 0)
        {
            return null;
        }
        return images[0];
    }
}

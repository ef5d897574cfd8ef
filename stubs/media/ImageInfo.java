// Stand-in for the Flutter image picker's image metadata: raw and shown size and rotation.
package media;

public class ImageInfo {
    public int rawWidth;
    public int rawHeight;
    public int width;
    public int height;
    public int rotation;
}

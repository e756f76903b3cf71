package lm.tozmart.camera.bean;

/**
 * The two options of the mirror dialog: whether the grid line shows and whether the picture is
 * mirrored vertically.
 */
public class CameraSettingInfo {

    private boolean showLine;
    private boolean vertical;

    public boolean isShowLine() {
        return showLine;
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}

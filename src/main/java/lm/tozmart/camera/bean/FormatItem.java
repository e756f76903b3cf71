package lm.tozmart.camera.bean;

/**
 * One row of the pick dialog: the title shown, the camera id handed back on confirm and whether
 * the row is checked.
 */
public class FormatItem {

    private String title;
    private String cameraId;
    private boolean check;

    public FormatItem(String title, String cameraId, boolean check) {
        this.title = title;
        this.cameraId = cameraId;
        this.check = check;
    }

    public String getTitle() {
        return title;
    }

    public String getCameraId() {
        return cameraId;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}

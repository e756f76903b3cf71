/*
 * Checks both forms of CameraDialog on Robolectric. In the pick dialog a tap leaves exactly one
 * row checked, and confirm hands back an id. In the mirror dialog each row flips one flag of the
 * given settings. Nothing is handed back before confirm, and confirm closes the dialog. Icons are
 * compared by the resource id each ImageView's drawable was built from.
 */
package lm.tozmart.camera.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.bean.FormatItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraDialogTest {

    private Activity activity;
    /**
     * A one-slot array lets the lambdas store the received id, since they can capture only
     * effectively final locals.
     */
    private final String[] selected = {null};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tapChecksOnlyThatRowAndConfirmHandsBackItsId() {
        List<FormatItem> items = Arrays.asList(new FormatItem("Back", "0", true),
                new FormatItem("Front", "1", false), new FormatItem("External", "2", false));
        CameraDialog.showCameraDialog(activity, items, id -> selected[0] = id, 1);
        Dialog dialog = shownDialog();
        RecyclerView rows = dialog.findViewById(R.id.recycler_view);
        assertEquals(3, rows.getChildCount());
        // In this layout a checked row shows icon_right and an unchecked one shows
        // icon_check_confirm.
        assertEquals(R.drawable.icon_right, iconOf(rows.getChildAt(0), R.id.checkBox));
        assertEquals(R.drawable.icon_check_confirm, iconOf(rows.getChildAt(2), R.id.checkBox));

        // Tapping row 2 then row 1 must leave only row 1 checked, so the earlier tap is undone and
        // the row that began checked is cleared.
        tap(rows.getChildAt(2));
        tap(rows.getChildAt(1));
        assertFalse(items.get(0).isCheck());
        assertTrue(items.get(1).isCheck());
        assertFalse(items.get(2).isCheck());
        assertEquals(R.drawable.icon_check_confirm, iconOf(rows.getChildAt(0), R.id.checkBox));
        assertEquals(R.drawable.icon_right, iconOf(rows.getChildAt(1), R.id.checkBox));
        assertEquals(R.drawable.icon_check_confirm, iconOf(rows.getChildAt(2), R.id.checkBox));
        assertNull(selected[0]);

        tap(dialog.findViewById(R.id.btn_confirm));
        assertEquals("1", selected[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmWithoutTapHandsBackTheSavedValueOfItsType() {
        // commit writes synchronously under the names CameraParamConfig reads, so the dialogs see
        // camera id "1" and orientation 270.
        activity.getSharedPreferences("camera_param_config", Context.MODE_PRIVATE).edit()
                .putString("camera_id", "1").putInt("preview_oritation", 270).commit();
        int[] types = {1, 2, 5};
        // Types 1 and 5 hand back the saved camera id, and type 2 hands back the saved orientation
        // as text.
        String[] expected = {"1", "270", "1"};
        for (int i = 0; i < types.length; i++) {
            // A null list shows no rows.
            CameraDialog.showCameraDialog(activity, null, id -> selected[0] = id, types[i]);
            Dialog dialog = shownDialog();
            assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildCount());
            tap(dialog.findViewById(R.id.btn_confirm));
            assertEquals(expected[i], selected[0]);
        }
    }

    @Test
    public void mirrorRowsFlipFlagAndIconAndConfirmHandsBackTheSameObject() {
        CameraSettingInfo settingInfo = new CameraSettingInfo();
        settingInfo.setShowLine(true);
        CameraSettingInfo[] received = {null};
        CameraDialog.showCameraDialog(activity, settingInfo, info -> received[0] = info);
        Dialog dialog = shownDialog();
        View root = dialog.getWindow().getDecorView();
        // showLine was set true and vertical left false, so the two rows start with opposite
        // icons.
        assertEquals(R.drawable.icon_right, iconOf(root, R.id.image_show_gride_line));
        assertEquals(R.drawable.icon_check_confirm, iconOf(root, R.id.image_vertical_checked));

        tap(dialog.findViewById(R.id.constrait_show_gride_line));
        tap(dialog.findViewById(R.id.constrait_vertical_mirror));
        assertFalse(settingInfo.isShowLine());
        assertTrue(settingInfo.isVertical());
        assertEquals(R.drawable.icon_check_confirm, iconOf(root, R.id.image_show_gride_line));
        assertEquals(R.drawable.icon_right, iconOf(root, R.id.image_vertical_checked));
        assertNull(received[0]);

        tap(dialog.findViewById(R.id.btn_confirm));
        // The listener gets the very object passed in, edited in place.
        assertSame(settingInfo, received[0]);
        assertFalse(dialog.isShowing());
    }

    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if show left the dialog hidden.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void tap(View view) {
        // performClick returns true only if a click listener ran, so a view without one fails here
        // instead of doing nothing.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int iconOf(View parent, int imageId) {
        ImageView image = parent.findViewById(imageId);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}

/*
 * Builds two modal MaterialDialog pickers for camera settings and hands the result to a listener
 * only when the confirm button is pressed. The list picker starts from a value read from
 * CameraParamConfig, lets a row click mark one FormatItem in the shared list as checked and take
 * its camera id as the pending value, and reports that value on confirm. The mirror picker toggles
 * grid-line and vertical flags directly on the passed CameraSettingInfo and reports that same
 * object on confirm. Neither dialog is cancelable, so confirm is the only way to close it from its
 * own views.
 */
package lm.tozmart.camera.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.adapter.GenericListAdapter;
import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.bean.FormatItem;
import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.listener.OnCameraMirrorListener;
import lm.tozmart.camera.listener.OnCameraSelectListener;
import lm.tozmart.camera.listener.OnItemClickListener;

public class CameraDialog {

    public static void showCameraDialog(final Activity activity, final List<FormatItem> cameraList, final OnCameraSelectListener listener, int type) {

        // A one-element array so the click lambdas below can replace the pending value; type 2
        // starts from the preview orientation as text, while type 1 and any other type start from
        // the saved camera id.
        final String[] defaultValue = {""};
        if (type == 1) {
            defaultValue[0] = CameraParamConfig.getInstance(activity).getCameraId();
        } else if (type == 2) {
            defaultValue[0] = String.valueOf(CameraParamConfig.getInstance(activity).getPreviewOritation());
        } else {
            defaultValue[0] = CameraParamConfig.getInstance(activity).getCameraId();
        }

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_camera_tips, false)
                .cancelable(false)
                .build();
        // When the activity is finishing the dialog is not shown, but its view is still looked up
        // and wired below.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        View rootView = dialog.getView();

        rootView.findViewById(R.id.btn_confirm).setOnClickListener(view -> {
            // Reports the row chosen last, or the starting value from CameraParamConfig if no row
            // was clicked.
            listener.onCameraSelect(defaultValue[0]);
            dialog.dismiss();
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        GenericListAdapter genericAdapter = new GenericListAdapter(activity, cameraList);
        genericAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // rebuildData changes cameraList in place, and setNewData hands the same list back
                // so the adapter redraws the new check marks.
                defaultValue[0] = rebuildData(position, cameraList, defaultValue[0]);
                genericAdapter.setNewData(cameraList);
            }
        });
        recyclerView.setAdapter(genericAdapter);
    }

    /**
     * Marks only the row at position as checked and clears every other row, returning that row's
     * camera id; with three items and position 1, items 0 and 2 are cleared, item 1 is set and its
     * id is returned. If position matches no index, all rows are cleared and defaultData comes
     * back unchanged.
     */
    private static String rebuildData(int position, List<FormatItem> cameraList, String defaultData) {
        int size = cameraList.size();
        for (int i = 0; i < size; i++) {
            FormatItem item = cameraList.get(i);
            if (i == position) {
                item.setCheck(true);
                defaultData = item.getCameraId();
            } else {
                item.setCheck(false);
            }
        }
        return defaultData;
    }

    @SuppressLint("ResourceAsColor")
    public static void showCameraDialog(Activity activity, CameraSettingInfo settingInfo, OnCameraMirrorListener listener) {
        // Read once to set the starting icons; afterwards the image tags, not these locals, hold
        // the toggle state.
        boolean isShowLine = settingInfo.isShowLine();
        boolean isVertical = settingInfo.isVertical();

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_camera_mirror, false)
                .cancelable(false)
                .build();
        if (!activity.isFinishing()) {
            dialog.show();
        }

        View rootView = dialog.getView();
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(view -> {
            listener.onCameraMirror(settingInfo);
            dialog.dismiss();
        });

        ImageView imageShowGridLine = rootView.findViewById(R.id.image_show_gride_line);
        if (isShowLine) {
            imageShowGridLine.setTag("checked");
            imageShowGridLine.setImageResource(R.drawable.icon_right);
        } else {
            imageShowGridLine.setTag("unchecked");
            imageShowGridLine.setImageResource(R.drawable.icon_check_confirm);
        }

        rootView.findViewById(R.id.constrait_show_gride_line).setOnClickListener(view -> {
            // The tag string is the toggle state: "unchecked" turns grid lines on, any other tag
            // turns them off, and settingInfo is changed at once rather than on confirm.
            if (imageShowGridLine.getTag().equals("unchecked")) {
                imageShowGridLine.setTag("checked");
                settingInfo.setShowLine(true);
                imageShowGridLine.setImageResource(R.drawable.icon_right);
            } else {
                imageShowGridLine.setTag("unchecked");
                settingInfo.setShowLine(false);
                imageShowGridLine.setImageResource(R.drawable.icon_check_confirm);
            }
        });

        ImageView imageVertical = rootView.findViewById(R.id.image_vertical_checked);
        if (isVertical) {
            imageVertical.setTag("checked");
            imageVertical.setImageResource(R.drawable.icon_right);
        } else {
            imageVertical.setTag("unchecked");
            imageVertical.setImageResource(R.drawable.icon_check_confirm);
        }

        rootView.findViewById(R.id.constrait_vertical_mirror).setOnClickListener(view -> {
            if (imageVertical.getTag().equals("unchecked")) {
                imageVertical.setTag("checked");
                settingInfo.setVertical(true);
                imageVertical.setImageResource(R.drawable.icon_right);
            } else {
                imageVertical.setTag("unchecked");
                settingInfo.setVertical(false);
                imageVertical.setImageResource(R.drawable.icon_check_confirm);
            }
        });
    }
}

// Stand-in for Matisse's picker screen: a grid of the device's images/videos (MediaStore) of the asked types; taps
// select up to the limit (numbered when countable), "确定" returns the chosen Uris and paths.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends Activity {
    public static final String EXTRA_MIME_TYPES = "mime_types";
    public static final String EXTRA_COUNTABLE = "countable";
    public static final String EXTRA_SPAN_COUNT = "span_count";
    public static final String EXTRA_MAX_SELECTABLE = "max_selectable";
    public static final String EXTRA_THUMBNAIL_SCALE = "thumbnail_scale";

    private final List<Uri> items = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    /**
     * Selections are not saved in the instance state, so recreating the activity clears them,
     * whereas Matisse's picker restores its selection.
     */
    private final ArrayList<Integer> selected = new ArrayList<>();
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        final boolean countable = in.getBooleanExtra(EXTRA_COUNTABLE, false);
        final int span = in.getIntExtra(EXTRA_SPAN_COUNT, 3);
        final int max = in.getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        final int thumb = (int) (getResources().getDisplayMetrics().widthPixels / span * in.getFloatExtra(EXTRA_THUMBNAIL_SCALE, 0.5f));
        query(in.getStringArrayListExtra(EXTRA_MIME_TYPES));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(span);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        confirm = new Button(this);
        confirm.setOnClickListener(v -> finishWithSelection());
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateConfirm();

        final int size = getResources().getDisplayMetrics().widthPixels / span;
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cell = (FrameLayout) convertView;
                if (cell == null) {
                    cell = new FrameLayout(MatisseActivity.this);
                    cell.setLayoutParams(new GridView.LayoutParams(size, size));
                    ImageView image = new ImageView(MatisseActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(size, size));
                    TextView mark = new TextView(MatisseActivity.this);
                    mark.setTextColor(Color.WHITE);
                    mark.setBackgroundColor(0xFF1E88E5);
                    mark.setGravity(Gravity.CENTER);
                    cell.addView(mark, new FrameLayout.LayoutParams(size / 4, size / 4, Gravity.TOP | Gravity.END));
                }
                ImageView image = (ImageView) cell.getChildAt(0);
                TextView mark = (TextView) cell.getChildAt(1);
                // With no engine set, the cells stay blank here, whereas Matisse falls back to its
                // Glide engine by default.
                if (Matisse.getImageEngine() != null) {
                    Matisse.getImageEngine().loadThumbnail(MatisseActivity.this, thumb, image, items.get(position));
                }
                int index = selected.indexOf(position);
                mark.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
                mark.setText(countable ? String.valueOf(index + 1) : "✓");
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (selected.contains(position)) {
                selected.remove(Integer.valueOf(position));
            } else if (selected.size() < max) {
                selected.add(position);
            } else {
                Toast.makeText(this, "最多只能选择" + max + "个文件", Toast.LENGTH_SHORT).show();
            }
            updateConfirm();
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * The result is one flat list from the MediaStore files table, newest modified first, whereas
     * Matisse's picker also lets the user switch between albums.
     */
    private void query(List<String> mimeTypes) {
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        String[] args = mimeTypes == null ? new String[0] : mimeTypes.toArray(new String[0]);
        for (int i = 0; i < args.length; i++) where.append(i == 0 ? "" : ",").append('?');
        String selection = args.length == 0 ? null : MediaStore.MediaColumns.MIME_TYPE + " IN (" + where + ")";
        try (Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                selection, args.length == 0 ? null : args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext()) {
                items.add(ContentUris.withAppendedId(uri, c.getLong(0)));
                paths.add(c.getString(1));
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法读取相册", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateConfirm() {
        confirm.setText(selected.isEmpty() ? "确定" : "确定(" + selected.size() + ")");
        confirm.setEnabled(!selected.isEmpty());
    }

    private void finishWithSelection() {
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> chosenPaths = new ArrayList<>();
        for (int i : selected) {
            uris.add(items.get(i));
            chosenPaths.add(paths.get(i));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris);
        data.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, chosenPaths);
        setResult(RESULT_OK, data);
        finish();
    }
}

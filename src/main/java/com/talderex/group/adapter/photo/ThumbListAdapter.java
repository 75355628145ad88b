/*
 * Shows one thumbnail per Photo in a list, reusing each row's image view through a holder kept in
 * the row's tag.
 */
package com.talderex.group.adapter.photo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talderex.group.R;
import com.talderex.group.adapter.BaseArrayAdapter;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.model.photo.Photo;

import java.util.List;

public class ThumbListAdapter extends BaseArrayAdapter<Photo> {

    public static final String TAG = ThumbListAdapter.class.getSimpleName();

    public ThumbListAdapter(Context context
    ) {
        super(context);
        initialize(context);
    }

    public ThumbListAdapter(Context context,
            List<Photo> objects) {
        super(context, objects);
        initialize(context);
    }

    public ThumbListAdapter(Context context, Photo[] objects		) {
        super(context, objects);
        initialize(context);
    }

    private void initialize(Context context) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_thumb, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each item must be non-null, since its cover is read without a check.
        Photo photo = getItem(position);

        checkDisplayImage(photo.cover, holder.imageView);

        return convertView;
    }

    /**
     * An empty URI cancels any load still running for the recycled view, so an earlier photo
     * cannot arrive late, and shows the placeholder instead. Any other URI is passed to
     * ImageUtils.displayPhoto with its flag set to true.
     */
    private void checkDisplayImage(String imageUri, final ImageView imageView		) {
        if (StringUtils.isEmpty(imageUri)) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.photo_place_holder);
        } else {
            ImageUtils.displayPhoto(imageUri, imageView, true);
        }
    }

    /**
     * Holds the row's single image view so binding skips findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
    }

}

/*
 * Fills album rows for a list from a list of Album objects, reusing each row's views through a
 * holder stored in the row's tag. Each row shows the title, a formatted line with the album size
 * and short creation date, and the cover image when one is set.
 */
package com.talderex.group.adapter.photo;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.adapter.BaseArrayAdapter;
import com.talderex.group.utils.DateUtils;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.model.photo.Album;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AlbumListAdapter extends BaseArrayAdapter<Album> {

    private static final String TAG = AlbumListAdapter.class.getSimpleName();

    public AlbumListAdapter(Context context,
            List<Album> objects
    ) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; the holder's view lookups then
        // run once per row instead of once per bind.
        if (convertView == null
        ) {
            convertView = mInflater.inflate(R.layout.list_item_album, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = getItem(position);
        LogUtils.v(TAG, "album =" + album + " position=" + position);

        // A null item leaves the recycled row showing whatever it held before.
        if (album != null) {
            holder.title.setText(album.title);
            String date = DateUtils.getShortDateStr(album.created);
            // The album_list_item_text string takes the size as its first argument and the date as
            // its second.
            holder.text.setText(String.format(
                    mContext.getString(R.string.album_list_item_text), album.size, date));

            // With an empty cover the reused row's image is cleared, and a load still running for
            // the previous album is cancelled so it cannot land on this row.
            if (!TextUtils.isEmpty(album.cover)) {
                ImageUtils.displayImage(album.cover,
                        holder.image
                );
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageDrawable(null);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's image, title and text views so later binds skip findViewById.
     */
    static class ViewHolder {

        public ViewHolder(View convertView
        ) {
            image = (ImageView) convertView.findViewById(R.id.item_image);
            title = (TextView) convertView.findViewById(R.id.item_title);
            text = (TextView) convertView.findViewById(R.id.item_text);
        }

        public ImageView image;
        private TextView title;
        private TextView text;
    }

}

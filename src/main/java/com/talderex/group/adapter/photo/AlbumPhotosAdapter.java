/*
 * Lays a flat list of photos out as list rows, each holding up to mNumColumns image slots, from
 * one to four. The row count is the photo count divided by the column count, rounded up, and each
 * row computes its photo indexes from its own position. A tap on a filled slot reports the column,
 * the photo's index in the flat list, the view and the photo to the listener, but only once both
 * an album and a listener are set.
 */
package com.talderex.group.adapter.photo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talderex.group.R;
import com.talderex.group.adapter.BaseArrayAdapter;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.view.OnItemActionListener;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.Photo;

import java.util.List;

public class AlbumPhotosAdapter extends BaseArrayAdapter<Photo> {

    private static final String TAG = AlbumPhotosAdapter.class.getSimpleName();

    /**
     * Starts at four, the number of slot ids in IMAGE_IDS.
     */
    private int mNumColumns;
    private List<Photo> mData;
    private Album mAlbum;
    private OnItemActionListener<View, Photo> mOnItemActionListener;

    static final int[] IMAGE_IDS = new int[] {
            R.id.image_01, R.id.image_02, R.id.image_03, R.id.image_04
    };

    public AlbumPhotosAdapter(Context context,
            List<Photo> objects) {
        super(context, objects);
        mData = objects;
        mNumColumns = IMAGE_IDS.length;
    }

    public void setOnItemActionListener(OnItemActionListener<View, Photo> listener) {
        mOnItemActionListener = listener;
    }

    public void setAlbum(Album album) {
        mAlbum = album;
    }

    /**
     * Values above four or below one reset to four.
     */
    public void setNumColumns(int num) {
        mNumColumns = num;
        if (mNumColumns > IMAGE_IDS.length || mNumColumns < 1) {
            mNumColumns = IMAGE_IDS.length;
        }
    }

    public int getNumColumns() { 
        return mNumColumns;
    }

    // one list row holds mNumColumns photos
    @Override
    public int getCount() {
        // Ten photos in four columns give ceil(2.5) = 3 rows; no photos give 0 rows.
        return (int) Math.ceil((double) getDataCount() / mNumColumns);
    }

    /**
     * Counts photos, whereas getCount counts rows.
     */
    public int getDataCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_photo_grid, parent, false);
            // The holder keeps every image slot so reused rows work after the column count
            // changes.
            holder = new ViewHolder(convertView, IMAGE_IDS.length);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        displayImage(holder, position);

        return convertView;
    }

    private void displayImage(ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        ImageView image;
        for (int i = 0; i < mNumColumns; i++) {
            // Row 2 with four columns covers photos 8 to 11; with ten photos, 8 and 9 are shown
            // and slots 2 and 3 become invisible.
            int pos = i + (mNumColumns * position);
            image = holder.images[i];
            if (pos < getDataCount()) {
                final Photo photo = getItem(pos);
                LogUtils.v(TAG, "showImage() i " + i + "  pos=" + pos);
                if (photo != null) {
                    final int realPosition = pos;
                    final int columnIndex = i;
                    final ImageView view = image;
                    image.setVisibility(View.VISIBLE);
                    image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Both the album and the listener are read at tap time, so setting
                            // them after binding still takes effect.
                            if (mAlbum != null && mOnItemActionListener != null) {
                                mOnItemActionListener.onItemAction(columnIndex,
                                        realPosition, view, photo);
                            }
                        }
                    });
                    ImageUtils.displayImage(photo.thumb,
                            holder.images[i]
                    );
                } else {
                    image.setVisibility(View.INVISIBLE);
                }
            } else {
                LogUtils.v(TAG, "showImage() i " + i + "  pos=" + pos);
                // INVISIBLE keeps the slot's space, so photos in a short last row stay in their
                // columns.
                image.setVisibility(View.INVISIBLE);
            }
        }
        // Slots past the current column count are GONE, so the row lays out only the active
        // columns.
        for (int i = mNumColumns; i < holder.images.length; i++) {
            holder.images[i].setVisibility(View.GONE);
        }
    }

    static class ViewHolder {

        /**
         * Looks up the first numColumns image ids; getView always passes all four.
         */
        public ViewHolder(View convertView, int numColumns
        ) {
            images = new ImageView[numColumns];
            for (int i = 0; i < numColumns; i++) {
                images[i] = (ImageView) convertView.findViewById(IMAGE_IDS[i]);
            }
        }

        private ImageView[] images;
    }

}

/*
 * Fills a list with MusicModel rows showing title, artist, album artwork and a play marker.
 * getCount, getItem and getItemId treat a null list as empty, and changeData swaps the list and
 * asks the view to refresh. Rows are recycled by caching a Holder in each view's tag. The marker
 * shows only on the row whose index equals file_select_pos, which starts at -1, so at first no row
 * is marked.
 */
package com.galnovan.boxassistant.tv.mediashare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.mediashare.model.MusicModel;
import com.galnovan.boxassistant.tv.mediashare.music.MusicUtil;

import java.util.List;

public class MusicAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MusicModel> musicList;
	private Context mContext;
	private int file_select_pos = -1;

	public MusicAdapter(Context context, List<MusicModel> musicList) {
		this.mContext = context;
		this.musicList = musicList;
		mInflater = LayoutInflater.from(context);
	}
	public void changeData(List<MusicModel> musicList){
		this.musicList = musicList;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return musicList != null ? musicList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return musicList != null ? musicList.get(position) : null;
	}

	@Override
	public long getItemId(int id) {
		// The id is the track's music id, not its position, so the list's item-click callbacks
		// receive the track id.
		return musicList != null ? musicList.get(id).getMusId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.audio_list_single, null);
			holder = new Holder();
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.musicName = (TextView) convertView
					.findViewById(R.id.audio_file_name);
			holder.musicAuthor = (TextView) convertView
					.findViewById(R.id.audio_author);
			holder.imageView = (ImageView) convertView.findViewById(R.id.music_static_play);
 
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Reads the list without a null check; the list only asks for positions below getCount,
		// which is 0 for a null list.
		MusicModel model = musicList.get(position);
		holder.musicName.setText(model.getMusTitle());
		holder.musicAuthor.setText(model.getArtists());
		// Visibility is set in both branches because a recycled view keeps the previous row's
		// marker; INVISIBLE keeps the marker's space so rows stay aligned.
		if (file_select_pos == position) 
		{
			holder.imageView.setVisibility(View.VISIBLE);
		}
		else 
		{
			holder.imageView.setVisibility(View.INVISIBLE);
		}

		// When getArtwork returns null, the default artwork is used, so a recycled row never keeps
		// another track's cover.
		Bitmap bm = MusicUtil.getArtwork(mContext, model.getMusId(),
				model.getAlbumId(), true, false);

		if (bm != null) {
			holder.thumbnailView.setImageBitmap(bm);
		} else {
			Bitmap bm1 = MusicUtil.getDefaultArtwork(mContext, false);
			holder.thumbnailView.setImageBitmap(bm1);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class Holder { 
		TextView musicName;
		TextView musicAuthor;
		ImageView imageView;
		ImageView thumbnailView;
		
	}

}

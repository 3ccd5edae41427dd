/*
 * Feeds a sectioned RecyclerView from a list of album entities, with one section per entity
 * showing a header title and one thumbnail cell per contained item. Paths ending in .MOV get a
 * frame decoded by a shared MediaMetadataRetriever, which release() frees, while other files load
 * through Glide. The public isSelectState flag puts cells into selection mode, where a tap on a
 * locally present item toggles its select flag and frame overlay. Every tap is also reported to
 * the registered listener with its section and in-section position.
 */
package com.privavio.xinl.doorbell.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.privavio.xinl.doorbell.R;
import com.privavio.xinl.doorbell.entity.AlbumEntity;

import java.io.File;
import java.util.List;


public class AlbumAdapter extends SectionedRecyclerViewAdapter<AlbumAdapter.MyHeaderViewHolder,AlbumAdapter.MyItemViewHolder,AlbumAdapter.MyFooterViewHolder> {
    /**
     * Section data, where each entity supplies a header, a footer and an item list. It is read on
     * every count and bind, so the owner must call a notify method after changing it.
     */
    private List<AlbumEntity> mList;
    private Context mContext;
    private MediaMetadataRetriever retr;
    /**
     * Stays null until setOnItemClickListener is called, and until then clicks only toggle
     * selection.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * 判断是否处于选择图片的模式，true-->是，false-->否
     */
    public boolean isSelectState;

    public AlbumAdapter(Context mContext, List<AlbumEntity> mList) {
        this.mContext = mContext;
        this.mList = mList;
        // One retriever is created here and reused for every .MOV thumbnail, and each
        // setDataSource call replaces the previous source. The screen calls release() when it is
        // destroyed.
        retr = new MediaMetadataRetriever();
    }

    /** Frees the retriever's native decoder; the adapter binds no more rows afterwards. */
    public void release() {
        try {
            retr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_header_title;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            tv_header_title = itemView.findViewById(R.id.item_header_title);
        }
    }

    public class MyFooterViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_footer_title;

        public MyFooterViewHolder(View itemView) {
            super(itemView);
            tv_footer_title = itemView.findViewById(R.id.item_footer_title);
        }
    }

    public class MyItemViewHolder extends RecyclerView.ViewHolder {
        private  ImageView ivContent;
        private ImageView ivFrame;
        private ImageView ivIconVideo;

        public MyItemViewHolder(View itemView) {
            super(itemView);
            ivContent = itemView.findViewById(R.id.ivContent);
            ivFrame = itemView.findViewById(R.id.ivFrame);
            ivIconVideo = itemView.findViewById(R.id.ivIconVideo);
        }
    }

    @Override
    protected int getSectionCount() {
        // One section per entity, so two entities holding 3 and 1 items give 2 sections and 4 item
        // cells.
        return mList.size();
    }

    @Override
    protected int getItemCountForSection(int section) {
        return mList.get(section).getList().size();
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        // Always false, so no section declares a footer, even though each entity carries footer
        // text.
        return false;
    }

    @Override
    protected MyHeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_rv_header, parent, false);
        return new MyHeaderViewHolder(view);
    }

    @Override
    protected MyFooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_rv_footer, parent, false);
        return new MyFooterViewHolder(view);
    }

    @Override
    protected AlbumAdapter.MyItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_rv_content, parent, false);
        return new MyItemViewHolder(view);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(MyHeaderViewHolder holder, int section) {
        AlbumEntity entity = mList.get(section);
        // A null entity returns early and leaves the recycled header showing the title it last
        // bound.
        if (entity == null) return;
        holder.tv_header_title.setText(entity.getHeader());
    }

    @Override
    protected void onBindSectionFooterViewHolder(MyFooterViewHolder holder, int section) {
        AlbumEntity entity = mList.get(section);
        if (entity == null) return;
        holder.tv_footer_title.setText(entity.getFooter());
    }

    @Override
    protected void onBindItemViewHolder(AlbumAdapter.MyItemViewHolder holder, int section, int position) {
        AlbumEntity entity = mList.get(section);
        if (entity == null) return;
        // position indexes this section's own item list, not the adapter as a whole.
        AlbumEntity.ItemAlbum itemAlbum = entity.getList().get(position);
        if (itemAlbum == null) return;
        // The overlay needs all three conditions, so with isSelectState false it stays hidden even
        // for items still marked selected.
        if (isSelectState && itemAlbum.isLocalExist() && itemAlbum.isSelect()) {
            holder.ivFrame.setVisibility(View.VISIBLE);
        } else {
            holder.ivFrame.setVisibility(View.GONE);
        }
        // Any item not flagged as a photo gets the video badge, whatever its path extension.
        if (itemAlbum.isPhoto()) {
            holder.ivIconVideo.setVisibility(View.GONE);
        } else {
            holder.ivIconVideo.setVisibility(View.VISIBLE);
        }

        // The lambda captures this item, section and position, and each rebind installs a fresh
        // listener in place of the one for the row's previous item.
        holder.itemView.setOnClickListener(view -> {
            if (isSelectState && itemAlbum.isLocalExist()) {
                // The flag is flipped on the shared entity before the callback runs, so the
                // listener already sees the new state. Items that are not present locally are
                // never toggled but are still reported.
                itemAlbum.setSelect(!itemAlbum.isSelect());
                if (itemAlbum.isSelect()) {
                    holder.ivFrame.setVisibility(View.VISIBLE);
                } else {
                    holder.ivFrame.setVisibility(View.GONE);
                }
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(section,position);
            }
        });

        String path = itemAlbum.getPath();
        // A null or empty path shows the download placeholder instead of content. The click
        // listener is already attached, so the placeholder still responds to taps. A picture load
        // this recycled row started earlier is cleared first, so it cannot land here later.
        if (TextUtils.isEmpty(path)) {
            Glide.with(mContext).clear(holder.ivContent);
            holder.ivContent.setImageResource(R.drawable.download_shape);
            return;
        }
        // The test is case-sensitive, so a path ending in .mov goes to the Glide branch instead.
        if (path.endsWith(".MOV")) {
            Glide.with(mContext).clear(holder.ivContent);
            try {
                retr.setDataSource(path);
                // The frame is decoded synchronously while the row binds. A failure is printed
                // and leaves the row blank rather than showing the previous item's picture.
                Bitmap bitmap = retr.getFrameAtTime();
                holder.ivContent.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                holder.ivContent.setImageDrawable(null);
            }
        } else {
            // Glide loads asynchronously and replaces any pending request on this view, so fast
            // scrolling does not show an older row's image.
            Glide.with(mContext).load(new File(path)).into(holder.ivContent);
        }
    }

    /**
     * Receives the section index and the in-section position, the same indices used for mList and
     * the entity's item list.
     */
    public interface OnItemClickListener{
        void onItemClick(int section, int position);
    }

    /**
     * Passing null stops click reports, and selection toggling keeps working without a listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}

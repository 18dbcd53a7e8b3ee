/*
 * Shows comments in a list, each row filled with the user name, a short-format date, the comment
 * text rendered as HTML with images suppressed, and the commenter's buddy icon loaded by a
 * background task. Tapping a row opens ThumbnailActivity for the commenter, passed as a SnapAlbum
 * marked as a contact. Icon tasks are tracked by view hashCode so a recycled row cancels its
 * earlier load before starting a new one.
 */
package com.bravazo.flickfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.flickfolio.CommentsActivity;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapComment;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CommentAdapter extends BaseAdapter {
    private CommentsActivity   m_parent = null;
    private Object[] m_comments = null;
    private Bravazo m_bravazo = null;
    private DateFormat m_formatter = null;
    /**
     * View hashCode to the icon task last started for that view, held softly.
     */
    private HashMap<Integer, SoftReference<ICancelTask> > m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask> >();

    public CommentAdapter(CommentsActivity parent, Bravazo smugmug, Object[] comments) {
        m_parent = parent;
        m_comments = comments;
        m_bravazo = smugmug;

        // Short date style in the default locale.
        m_formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    }

    public int getCount() {
        return m_comments.length;
    }

    public Object getItem(int position) {
        return m_comments[position];
    }

    public long getItemId(int position) {
        return m_comments[position].hashCode();
    }

    public View getView(int position, View view, ViewGroup group) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.comment, null);
        }
        else {
            // A recycled row may still be loading another commenter's icon; cancelling it keeps
            // that icon from landing in this row.
            SoftReference<ICancelTask> task = m_viewTaskMap.remove(view.hashCode());
            if (task != null)            {
                ICancelTask taskObject = task.get();
                if (taskObject != null)
                    taskObject.cancel(false);
            }
        }
        
        view.setId(position);

        TextView userView = (TextView)view.findViewById(R.id.user);
        TextView dateView = (TextView)view.findViewById(R.id.date);
        TextView textView = (TextView)view.findViewById(R.id.comment);
        
        final SnapComment comment = (SnapComment)m_comments[position];
        userView.setText(comment.m_user);
        try {
            // The date is stored as seconds and scaled to milliseconds; if parsing fails the error
            // is only logged and the date view keeps its earlier text.
            dateView.setText(m_formatter.format(new Date(new Long(comment.m_date) * 1000)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (comment.m_text != null) {
            // Line breaks become HTML breaks because HTML parsing would otherwise collapse them.
            String text = comment.m_text.replaceAll("\n", "<br/>");
            textView.setText(Html.fromHtml(text, new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    // Every image tag gets an empty drawable with zero bounds, so embedded images
                    // take no space and are never fetched.
                    final ColorDrawable dr = new ColorDrawable(android.R.color.black);
                    dr.setBounds(0, 0, 0, 0);
                    return dr;
                };
            }, null), TextView.BufferType.SPANNABLE);
            // Links become tappable everywhere except on TV devices.
            if (SDKHelper.isTV(m_parent) == false)
                textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final ImageView imageView = (ImageView)view.findViewById(R.id.image);
        // Clears the previous commenter's icon while the new one loads.
        imageView.setImageBitmap(null);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(m_parent, ThumbnailActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                // The commenter is passed as an album holding the username and user id, with
                // "contact" set to true.
                SnapAlbum album = new SnapAlbum();
                album.put("contact", true);
                album.put("username", comment.m_user);
                album.put("id", comment.m_userId);
                intent.putExtra("album", album);
                m_parent.startActivity(intent);
            }
            });
                // the image gets updated when the task finishes
        ICancelTask task = new GetBuddyIconAsyncTask(m_parent, m_bravazo, imageView, comment.m_userId, false);
        // put returns any task still registered under this view hashCode, which is cancelled
        // before the new one starts.
        SoftReference<ICancelTask> oldTask = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
        if (oldTask != null) {
            ICancelTask taskObject = oldTask.get();
            if (taskObject != null)
                taskObject.cancel(false);
            }
        task.execute();
        return view;
    }
}

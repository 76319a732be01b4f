/*
 * Shows a list of posts in a RecyclerView and can narrow it with a text filter. The caller's list
 * is kept, and a second list appears only once a filter publishes results. shown() picks which of
 * the two lists is live. Binding, item count, clicks and setlike all index into that same list, so
 * a position always means the same post. Tapping a row turns that post into JSON and opens the
 * detail fragment over the activity's content.
 */
package Adapter;

import Fragment.Home_detail_fragment;

import Model.Home_model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.whatsupjoke.R;

import java.util.ArrayList;
import java.util.List;

public class Home_rv_adapter extends RecyclerView.Adapter<Home_rv_adapter.MyViewHolder> implements Filterable {
    /**
     * The caller's list is held by reference and never copied here.
     */
    private final List<Home_model> modelList;
    /**
     * Null until a filter publishes, and null again after an empty query. While it is null, the
     * full list is shown.
     */
    private List<Home_model> filteredList;
    private final Context context;

    public Home_rv_adapter(List<Home_model> modelList, Context context) {
        this.modelList = modelList;
        this.context = context;
    }

    /**
     * Every position in this adapter is an index into this list. Using modelList directly while a
     * filter is active would select the wrong post.
     */
    private List<Home_model> shown() {
        return filteredList != null ? filteredList : modelList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title, tv_content, tv_counts;

        MyViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.tv_row_title);
            tv_content = view.findViewById(R.id.tv_row_content);
            tv_counts = view.findViewById(R.id.tv_row_counts);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    Bundle args = new Bundle();
                    // The post is sent as a JSON string, so the detail screen gets a snapshot and
                    // not the live object. The position is sent as a string next to it.
                    args.putString("post", new Gson().toJson(shown().get(position)));
                    args.putString("post_position", String.valueOf(position));
                    // The fragment is added over the activity's content and put on the back stack,
                    // so Back removes it and shows this list again. The cast requires the
                    // adapter's context to be an Activity.
                    Home_detail_fragment fragment = new Home_detail_fragment();
                    fragment.setArguments(args);
                    ((Activity) context).getFragmentManager().beginTransaction()
                            .add(android.R.id.content, fragment).addToBackStack(null).commit();
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Home_model model = shown().get(position);
        holder.tv_title.setText(model.getPost_name());
        // The content is rendered as HTML, so markup in a post becomes styled text.
        holder.tv_content.setText(Html.fromHtml(model.getPost_content()));
        // For example, likes "7" and review_count "2" give "7 likes  2 comments".
        holder.tv_counts.setText(model.getPost_likes() + " likes  " + model.getReview_count() + " comments");
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }

    /**
     * The position refers to the shown list. Only that row is redrawn.
     */
    public void setlike(int position, String likes) {
        shown().get(position).setPost_likes(likes);
        notifyItemChanged(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Returning here leaves values null, and publishResults stores that null, so the
                // full list comes back.
                if (constraint == null || constraint.length() == 0) {
                    return results;
                }
                String text = constraint.toString().toLowerCase();
                List<Home_model> found = new ArrayList<>();
                // Filter calls this off the main thread, so the loop walks a copy taken at this
                // point. The match is case-insensitive over title and content joined by a space,
                // so "atoms" matches a post titled "Atoms".
                for (Home_model model : new ArrayList<>(modelList)) {
                    if ((model.getPost_name() + " " + model.getPost_content()).toLowerCase().contains(text)) {
                        found.add(model);
                    }
                }
                results.values = found;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers this on the main thread. The list swap and the full redraw
                // happen there together.
                filteredList = (List<Home_model>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}

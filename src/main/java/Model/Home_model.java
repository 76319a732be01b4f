/*
 * Holds one post as strings. The field names are the JSON keys that Gson writes when the adapter
 * passes a post to the detail screen. Only the like count has a setter, so it is the only value
 * changed after the post is built.
 */
package Model;

public class Home_model {
    private String id, post_name, post_content, post_type, post_image, post_likes, review_count;

    public String getId() {
        return id;
    }

    public String getPost_name() {
        return post_name;
    }

    public String getPost_content() {
        return post_content;
    }

    public String getPost_type() {
        return post_type;
    }

    public String getPost_image() {
        return post_image;
    }

    public String getPost_likes() {
        return post_likes;
    }

    public void setPost_likes(String post_likes) {
        this.post_likes = post_likes;
    }

    public String getReview_count() {
        return review_count;
    }
}

package unnamed;

/**
 * One page of the promotions carousel, read from a promotions row.
 */
public class CarouselItem {
    private final int id;
    private final String imageUrl;
    private final String link;
    private final String description;
    private final boolean secure;
    private final String name;
    private final int position;
    private final boolean requireAuth;

    public CarouselItem(int id, String imageUrl, String link, String description, boolean secure,
                        String name, int position, boolean requireAuth) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
        this.secure = secure;
        this.name = name;
        this.position = position;
        this.requireAuth = requireAuth;
    }

    /**
     * The promotion id, as passed to ItemsActivity in "promotion_id".
     */
    public int getId() {
        return id;
    }

    /**
     * Null when the promotion has no image; the carousel then shows the bundled banner.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Null or empty when the promotion opens its items instead of a web page.
     */
    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    /**
     * True when the link must carry the instance id and the session token.
     */
    public boolean requiresAuth() {
        return requireAuth;
    }
}

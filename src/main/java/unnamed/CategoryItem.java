package unnamed;

/**
 * One category as listed in the breadcrumb and the subcategory list: its id, its name and, for
 * subcategories, the number of items as the server sends it (null when not known).
 */
public class CategoryItem {
    private final long id;
    private final String name;
    private final String itemsCount;

    public CategoryItem(long id, String name, String itemsCount) {
        this.id = id;
        this.name = name;
        this.itemsCount = itemsCount;
    }

    /**
     * -1 stands for "all categories".
     */
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getItemsCount() {
        return itemsCount;
    }
}

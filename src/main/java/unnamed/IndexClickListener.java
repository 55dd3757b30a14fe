package unnamed;

/**
 * Told which row of a list was tapped; the value is the row's id column, not its position.
 */
public interface IndexClickListener {

    void onIndexClick(int index);
}

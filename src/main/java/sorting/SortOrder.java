package sorting;

/**
 * Order of the items of a section; stored by its name (setting sectionItemsSortOrder).
 */
public enum SortOrder {
    /**
     * Stored by name, so renaming a constant loses the saved choice.
     */
    DEFAULT,
    ALPHABETICALLY,
    MOST_POPULAR_FIRST_COMPLETED_LAST,
    NEWEST_FIRST_COMPLETED_LAST,
    DEFAULT_COMPLETED_LAST
}

package pl.pelberel.pistacje;

/**
 * Class representing company
 */
public class Company {
    /**
     * Company identifier
     */
    public int id;
    /**
     * Company name
     */
    public String name;
    /**
     * Company offitial name
     */
    public String official_name;
    /**
     * URL to small logo
     */
    public String logo_small_url;
    /**
     * URL to big logo
     */
    public String logo_big_url;

    /**
     * @return Name of the company
     */
    public String toString() {
        // Returns the name as stored, so this is null if the name was never set.
        return this.name;
    }
}

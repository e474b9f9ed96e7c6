/**
 * A postal address book entry: the name of the contact and the parts of the address, as the
 * postcard form and the phone book (JSR-75) exchange them. Every part starts as the empty string,
 * never null.
 */
public class ContactInfo {

    /**
     * Name of the contact.
     */
    private String name = "";

    /**
     * House name or number.
     */
    private String houseName = "";

    /**
     * Additional address line.
     */
    private String extraLine = "";

    /**
     * Street.
     */
    private String street = "";

    /**
     * City.
     */
    private String city = "";

    /**
     * Postal code.
     */
    private String postalCode = "";

    /**
     * Country.
     */
    private String country = "";

    /**
     * Constructs an empty ContactInfo.
     */
    public ContactInfo() {
    }

    /**
     * @param name the name of the contact
     */
    public void setName(String name) {
        // Every setter stores its argument as given, with no trimming or check; the empty-string
        // default holds only until a setter replaces it.
        this.name = name;
    }

    /**
     * @return the name of the contact
     */
    public String getName() {
        // A name never set reads as the empty string, so callers can compare or join it without a
        // null test.
        return name;
    }

    /**
     * @param houseName the house name or number
     */
    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    /**
     * @return the house name or number
     */
    public String getHouseName() {
        return houseName;
    }

    /**
     * @param extraLine the additional address line
     */
    public void setExtraLine(String extraLine) {
        this.extraLine = extraLine;
    }

    /**
     * @return the additional address line
     */
    public String getExtraLine() {
        return extraLine;
    }

    /**
     * @param street the street
     */
    public void setStreet(String street) {
        // Street and house name are separate fields; a form showing one address line has to join
        // them itself.
        this.street = street;
    }

    /**
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    /**
     * @param city the city
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * @param postalCode the postal code
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * @return the postal code
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @param country the country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }
}

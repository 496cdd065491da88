/*
 * Holds four fixed int constants in an abstract class with no methods.
 */
package app.res;

public abstract class ResourceIds {
    public static final int firstId = 2131623941;
    public static final int secondId = 2131624186;
    public static final int thirdId = 2131624198;
    public static final int fourthId = 2131624199;
}

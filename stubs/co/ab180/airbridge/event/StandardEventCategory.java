/*
 * Stand-in for the Airbridge SDK's standard event names, which no registry here serves.
 */
package co.ab180.airbridge.event;

public class StandardEventCategory {
    public static final String SIGN_IN = "airbridge.user.signin";
}

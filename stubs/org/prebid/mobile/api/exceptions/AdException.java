/* Stand-in for the Prebid SDK's ad error (ad SDK): a type such as SERVER_ERROR and a message. */
package org.prebid.mobile.api.exceptions;

public class AdException extends Exception {
    public static final String SERVER_ERROR = "Server error";

    private final String type;

    public AdException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

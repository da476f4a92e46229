/* Stand-in for the Prebid SDK's loaded-ad details (ad SDK); the project only passes the type along. */
package org.prebid.mobile.rendering.models;

public class AdDetails {
}

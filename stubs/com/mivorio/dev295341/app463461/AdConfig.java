/* Stand-in for the ad service's configuration: the one placement the app names. */
package com.mivorio.dev295341.app463461;

public class AdConfig {
    public enum Placement {
        CONTENT
    }
}

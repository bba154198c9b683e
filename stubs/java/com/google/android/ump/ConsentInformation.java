// Stand-in for Google's User Messaging Platform (not served here): only the type is used.
package com.google.android.ump;

public interface ConsentInformation {
}

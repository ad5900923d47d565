// Stand-in for the old Google ad SDK, which no registry here serves: an ad request carries nothing.
package com.google.ads;

public class AdRequest {
}

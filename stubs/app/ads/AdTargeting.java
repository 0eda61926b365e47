// Stand-in for the ads request of the native ad loader (not served): a request with no options.
package app.ads;

public class AdTargeting {
}

// Stand-in for the Mintegral ad SDK's web view (not rebuilt): empty.
package com.mintegral.msdk.mtgjscommon.windvane;

public class WindVaneWebView {
}

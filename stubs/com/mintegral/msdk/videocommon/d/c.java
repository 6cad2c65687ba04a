// Stand-in for the Mintegral ad SDK's template listener (not rebuilt): empty.
package com.mintegral.msdk.videocommon.d;

public interface c {
}

// Stand-in for the Cauly SDK, which is not rebuilt here.
package com.fsn.cauly;

public class CaulyAdView {
}

// Stand-in for the Cauly SDK, which is not rebuilt here.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {

    public CaulyAdInfoBuilder(String appCode) {}

    public CaulyAdInfo build() {
        return new CaulyAdInfo();
    }
}

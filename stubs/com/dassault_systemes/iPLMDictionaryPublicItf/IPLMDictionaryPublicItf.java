// Stand-in of the host's library: the dictionary's public services.
package com.dassault_systemes.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

public interface IPLMDictionaryPublicItf {

    void invalidate(Context context, int flags);

    boolean isIRPCCustoPackage(Context context, String packageName, List<String> usedPackages);
}

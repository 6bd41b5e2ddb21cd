// Stand-in of the host's library: hands out the stand-in dictionary.
package com.dassault_systemes.iPLMDictionaryPublicItf;

import com.dassault_systemes.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;

public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return IPLMCoreDictionaryImpl.INSTANCE;
    }
}

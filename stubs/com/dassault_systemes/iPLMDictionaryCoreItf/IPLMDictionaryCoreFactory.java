// Stand-in of the host's library: hands out the stand-in dictionary.
package com.dassault_systemes.iPLMDictionaryCoreItf;

import com.dassault_systemes.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;

public class IPLMDictionaryCoreFactory {

    public IPLMCoreDictionaryImpl getDictionary() {
        return IPLMCoreDictionaryImpl.INSTANCE;
    }
}

// Stand-in of the host's library: the facts that a business logic computes on.
package com.dassault_systemes.knowledge_itfs;

public interface IKweInstance {

    Object getValue(String name);
}

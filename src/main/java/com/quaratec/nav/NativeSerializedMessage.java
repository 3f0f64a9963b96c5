/*
 * Lets an object serialize itself into a NativeTransferStream through one call.
 */
package com.quaratec.nav;

public interface NativeSerializedMessage {
	
	void Serialize(NativeTransferStream nts);
}

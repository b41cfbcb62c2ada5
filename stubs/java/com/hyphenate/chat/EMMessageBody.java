// Stands in for the IM chat SDK (Hyphenate): base of the message bodies.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}

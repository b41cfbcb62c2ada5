// Stands in for the IM chat SDK (Hyphenate): a group shared file (the in-process IM shares none).
package com.hyphenate.chat;

public class EMMucSharedFile {
}

// Stand-in for Tencent IM SDK (not served in a form that runs here): one part of a message.
package com.tencent.imsdk;

public abstract class TIMElem {
}

// Stand-in for the SDK's AV server start output struct.
package com.tutk.IOTC;

public class St_AVServStartOutConfig {
}

// Stand-in for the SDK's AV identity struct.
package com.tutk.IOTC;

public class St_AvIdentity {
}

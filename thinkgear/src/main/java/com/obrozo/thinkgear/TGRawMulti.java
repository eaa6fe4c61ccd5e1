/*
 * Mutable holder sent as a message's obj; TGDeviceTest reads it from messages 145 and 177.
 */
package com.obrozo.thinkgear;

/**
 * Raw samples of up to eight channels from one code-0x90 or code-0xB1 row. Channels the row does
 * not carry stay 0.
 */
public class TGRawMulti
{
    public short ch1;
    public short ch2;
    public short ch3;
    public short ch4;
    public short ch5;
    public short ch6;
    public short ch7;
    public short ch8;
    public short timeStamp1;
}

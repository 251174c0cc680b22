package app.ble;

public interface StatusWords {
    short SW_9000 = (short) 0x9000; //Success
    short SW_6E00 = (short) 0x6E00; //The CLA of the command is invalid
    short SW_6D00 = (short) 0x6D00; //Instruction not supported
    short SW_6B00 = (short) 0x6B00; //Wrong parameters P1-P2
    short SW_6A86 = (short) 0x6A86; //Wrong parameter P1 and P2
    short SW_6A84 = (short) 0x6A84; //Not enough memory space
    short SW_6A82 = (short) 0x6A82; //No object found
    short SW_6A81 = (short) 0x6A81; //Function not implemented
    short SW_6A83 = (short) 0x6A83; //Record not found
    short SW_6A80 = (short) 0x6A80; //The cmd data fields have an invalid format
    short SW_6999 = (short) 0x6999;
    short SW_6984 = (short) 0x6984; //Invalid input data
    short SW_6983 = (short) 0x6983; //Authentication method blocked
    short SW_6982 = (short) 0x6982; //Security status not satisfied
    short SW_6986 = (short) 0x6986; //Command not allowed
    short SW_6985 = (short) 0x6985; //Conditions of use not satisfied
    short SW_6881 = (short) 0x6881; //Logical channel not supported
    short SW_6882 = (short) 0x6882; //Secure messaging not supported
    short SW_6100 = (short) 0x6100; //More data available
    short SW_6700 = (short) 0x6700; //Wrong length of data field
    short SW_6F00 = (short) 0x6F00; //Error in executing command
    short SW_6200 = (short) 0x6200; //Warning
    short SW_6C00 = (short) 0x6C00; //Wrong length Le
    byte BYTE_0_A = (byte) 0x00;
    byte BYTE_0_B = (byte) 0x00;
    byte BYTE_1 = (byte) 0x01;
    byte BYTE_2 = (byte) 0x02;
    byte BYTE_3 = (byte) 0x03;
    byte BYTE_4 = (byte) 0x04;
    byte BYTE_5 = (byte) 0x05;
    byte BYTE_MINUS_126 = (byte) 0x82;
    byte BYTE_MINUS_92 = (byte) 0xa4;
}

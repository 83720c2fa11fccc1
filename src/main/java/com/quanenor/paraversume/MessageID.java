/*
 * Integer codes naming the message types exchanged with the server. Each value from 0 through 50
 * is used exactly once, though the constants are not declared in numeric order. A new code should
 * take 51 or higher. A repeated value would make two names indistinguishable, and a switch using
 * both as case labels would fail to compile.
 */
package com.quanenor.paraversume;

public class MessageID {
    /**
     * Zero is also the default of an int field, so an unset message id reads as NOP.
     */
    public static final int NOP             = 0;
    public static final int SelfInfo        = 3;
    public static final int ChangedItem     = 8;
    public static final int ShowMessage     = 7;
    public static final int Attack          = 4;
    public static final int Repair          = 5;
    public static final int UserEntities    = 20;
    public static final int ServerStart     = 9;
    public static final int LocalItems      = 2;
    public static final int ClientLocation  = 1;
    public static final int Dominate        = 6;
    public static final int UserAction      = 18;
    public static final int UserChangeList  = 19;
    public static final int UserAttributes  = 22;
    public static final int GetUserAttributes=21;
    public static final int StatusResponse  = 35;
    public static final int StatusList      = 34;
    public static final int GetStatus       = 33;
    public static final int GetStatuses     = 32;
    public static final int DeleteStatus    = 36;
    public static final int PrivateChat     = 40;
    public static final int GetPrivateChat  = 39;
    public static final int PrivateMessages = 38;
    public static final int GetPrivateMessages=37;
    public static final int CheckUpdates    = 41;
    public static final int FileUpdates     = 42;
    public static final int Purchase        = 43;
    public static final int PurchaseReply   = 44;
    public static final int StoreItems      = 45;
    public static final int BuffInfo        = 47;
    public static final int FriendList      = 48;
    public static final int CreditInfo      = 46;
    public static final int Settings        = 50;
    public static final int UserInfo        = 49;
    public static final int Notification    = 27;
    public static final int Disconnect      = 28;
    public static final int JumpPortal      = 17;
    public static final int PortalList      = 16;
    public static final int Login           = 10;
    public static final int LoginResponse   = 11;
    public static final int SendMessage     = 12;
    public static final int GetMessages     = 13;
    public static final int ChatMessages    = 14;
    public static final int NewMessages     = 15;
    public static final int UpgradeAttribute=23;
    public static final int Missions        = 26;
    public static final int OnlineUsers     = 25;
    public static final int GetOnlineUsers  = 24;
    public static final int LaunchKey       = 29;
    public static final int RadarData       = 30;
    public static final int RuleList        = 31;
}

/*
 * Purchase states with fixed integer codes written as m_State in the JSON purchase logs;
 * AndroidPending and Removed use 6 and 100.
 */
package jp.co.norvaren.inapppurchase;

enum IAPPurchaseState
{
    Invalid(0),
    Purchasing(1),
    Purchased(2),
    Failed(3),
    Deferred(4),
    RemoveFailed(5),//consumeAsyncに失敗
/////android特有値/////
    AndroidPending(6),
///////////////////////
    Removed(100);

    private final int value;

    private IAPPurchaseState(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }
}

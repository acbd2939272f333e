package jp.co.norvaren.inapppurchase;

/**
 * These numbers are returned to the caller, so keep each value fixed.
 */
enum IAPResult
{
    Success(0),
    Failed(1),
    Busy(2),
    InvalidArgument(3);

    private final int value;

    private IAPResult(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }
}

package payment.codes;

/**
 * Mutable result of createOrder: price is already divided by the group number, and the free fields
 * stay null unless the destination was a long number.
 */
public final class PaymentOrder {

    /**
     * 付费金额
     */
    public int price;

    /**
     * 计费代码组，1或2
     */
    public int smsType;

    /**
     * 短信目的地
     */
    public String destination;

    /**
     * 短信内容
     */
    public String message;

    /**
     * 描述
     */
    public String description;

    /**
     * 免费短信目的地
     */
    public String freeDestination;

    /**
     * 免费短信内容
     */
    public String freeCode;
}

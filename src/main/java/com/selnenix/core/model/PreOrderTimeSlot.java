package com.selnenix.core.model;

/**
 * One slot in a pre-order session, with start, end and expiry times, two display strings, an order
 * count and a rush-time flag. The preOrderSessionId links the slot to its session. Equality and
 * hashing use the persisted id only.
 */
public class PreOrderTimeSlot extends Persistable {
	private TigerTime timeSlotStart;
	private TigerTime timeSlotEnd;
	private TigerTime expire;
	/**
	 * timeSlot and dateAndTimeSlot are plain strings set from outside; nothing here derives them
	 * from the TigerTime fields.
	 */
	private String timeSlot;
	private String dateAndTimeSlot;
	/**
	 * Order count for the slot; it only changes through setOrders, since nothing here increments
	 * it.
	 */
	private int orders;
	private boolean rushTime;
	private Integer preOrderSessionId;

	public TigerTime getTimeSlotStart() {
		return this.timeSlotStart;
	}

	public void setTimeSlotStart(TigerTime timeSlotStart) {
		this.timeSlotStart = timeSlotStart;
	}

	public TigerTime getTimeSlotEnd() {
		return this.timeSlotEnd;
	}

	public void setTimeSlotEnd(TigerTime timeSlotEnd) {
		this.timeSlotEnd = timeSlotEnd;
	}

	public TigerTime getExpire() {
		return this.expire;
	}

	public void setExpire(TigerTime expire) {
		this.expire = expire;
	}

	public String getTimeSlot() {
		return this.timeSlot;
	}

	public void setTimeSlot(String timeSlot) {
		this.timeSlot = timeSlot;
	}

	public String getDateAndTimeSlot() {
		return this.dateAndTimeSlot;
	}

	public void setDateAndTimeSlot(String dateAndTimeSlot) {
		this.dateAndTimeSlot = dateAndTimeSlot;
	}

	public int getOrders() {
		return this.orders;
	}

	public void setOrders(int orders) {
		this.orders = orders;
	}

	/**
	 * The getter uses the get prefix on a boolean, so JavaBeans introspection names the property
	 * rushTime, the same as the field.
	 */
	public boolean getRushTime() {
		return this.rushTime;
	}

	public void setRushTime(boolean isRushTime) {
		this.rushTime = isRushTime;
	}

	public Integer getPreOrderSessionId() {
		return this.preOrderSessionId;
	}

	public void setPreOrderSessionId(Integer preOrderSessionId) {
		this.preOrderSessionId = preOrderSessionId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PreOrderTimeSlot == false)
			return false;
		// A slot without an id equals nothing, itself included.
		if (this.getId() == null || obj == null)
			return false;
		PreOrderTimeSlot other = (PreOrderTimeSlot) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}

}

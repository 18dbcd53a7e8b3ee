/*
 * Immutable value holders: PriceList groups four Tier objects and a discount string, and each Tier
 * keeps an id, a display price, an optional estimated price and an amount in cents. Everything is
 * set once in the constructors and only read through getters. Nothing is parsed, checked or
 * formatted here, so any value may be null as passed.
 */
package com.bravazo.sharedlibrary;

/**
 * The web prices of the paywall's tiers, as the maker's checkout server gives them (IAP.sPrices).
 */
public class PriceList
{
	public static class Tier
	{
		private final String id;
		private final String price;
		private final String estimated;
		private final long cents;

		public Tier(String id, String price, String estimated, long cents)
		{
			this.id = id;
			this.price = price;
			this.estimated = estimated;
			this.cents = cents;
		}

		public String getId() { return id; }
		public String getPrice() { return price; }
		/** The price in the user's currency when the checkout charges another one, else null. */
		public String getEstimated() { return estimated; }
		public long getCents() { return cents; }
	}

	private final Tier monthly, lifetime, pro, upgrade;
	private final String discount;

	public PriceList(Tier monthly, Tier lifetime, Tier pro, Tier upgrade, String discount)
	{
		this.monthly = monthly;
		this.lifetime = lifetime;
		this.pro = pro;
		this.upgrade = upgrade;
		this.discount = discount;
	}

	public Tier getMonthly() { return monthly; }
	public Tier getLifetime() { return lifetime; }
	public Tier getPro() { return pro; }
	public Tier getUpgrade() { return upgrade; }
	public String getDiscount() { return discount; }
}

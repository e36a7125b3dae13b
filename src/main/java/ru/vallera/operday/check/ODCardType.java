/*
 * Lists card kinds and coupon kinds, plus a CardNotFound value.
 */
package ru.vallera.operday.check;

public enum ODCardType {
	CardNotFound,
	InternalCard,
	ExternalCard,
	PresentCard,
	BonusCard,
	CardCoupon,
	ChequeCoupon,
	ProcessingCoupon,
	UniqueCoupon;
}

/**
 * Blends 32-bit pixels with red, green and blue in bits 16-23, 8-15 and 0-7. Only the per-pixel
 * alpha blends read the top byte, as alpha.
 */
public final class Blitter {
	public int	count;
	public int	colorKey;
	public byte	depth2;
	public int	flags;

	/**
	 * Nothing is written unless operation is 3072 or 36928, the context subtype is nonzero, and
	 * values[2] is exactly 65536 or -65536. Within a case, flag, enabled, level, layer and
	 * colorKeyed are tested in that order, and only the first nonzero one picks the branch.
	 */
	public static void blend (int operation, Entity context) {
		int		row;
		int		col;
		int		src;
		int		dst;
		int		result;

		switch (operation) {
			case 3072:
				// A subtype of 0xFF takes the full-strength branches; any other nonzero subtype
				// takes the weighted branches further down, and 0 writes nothing.
				if (ActorMotion.getSubtype(context) == 0xFF) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								// saturating additive blend
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								// Packs three 8-bit values into one RGB int: 0x12, 0x34 and 0x56
								// give 0x123456. A value above 255 would spill into the
								// neighboring field. Every branch does this, including those that
								// write no pixels.
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								// Rows come from refs[3][3] and columns from refs[3][2].
								// incrementCount runs once per pixel and advance once per row,
								// even where nothing is written. A zero or negative size skips the
								// loops.
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = (src & 0xFF0000) + (dst & 0xFF0000);
										// A bit outside the channel mask means the sum carried
										// past the channel, so it is clamped: red 0xC0 + 0x80 =
										// 0x140 becomes 0xFF. Only the three color channels are
										// combined, so the written pixel's top byte is always
										// zero.
										if ((result & ~0xFF0000) != 0) result = 0xFF0000;
										int channel = (src & 0xFF00) + (dst & 0xFF00);
										if ((channel & ~0xFF00) != 0) channel = 0xFF00;
										result = result | channel;
										channel = (src & 0xFF) + (dst & 0xFF);
										if ((channel & ~0xFF) != 0) channel = 0xFF;
										result = result | channel;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								// This branch writes no pixels; it only walks the area with the
								// copy.
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								// multiply blend; a full source channel keeps the destination channel
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = (src & 0xFF0000) >> 16;
										int channel = (dst & 0xFF0000) >> 16;
										// A source channel of 0xFF keeps the destination channel,
										// which matches the formula since 255 * d / 255 == d.
										// Otherwise the product is truncated: 0x80 * 0xC0 / 255 =
										// 96 (0x60).
										if (((result << 16) & 0xFF0000) == 0xFF0000) channel = channel;
										else channel = (result * channel) / 0xFF;
										channel = channel << 16;
										result = (src & 0xFF00) >> 8;
										int other = (dst & 0xFF00) >> 8;
										if (((result << 8) & 0xFF00) == 0xFF00) other = other;
										else other = (result * other) / 0xFF;
										result = channel | (other << 8);
										other = (src & 0xFF) >> 0;
										channel = (dst & 0xFF) >> 0;
										if (((other << 0) & 0xFF) == 0xFF) channel = channel;
										else channel = (other * channel) / 0xFF;
										result = result | (channel << 0);
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										// The three results are joined by OR, with channel masks
										// 0xFF0000, 0xFF00 and 0xFF and shifts 16, 8 and 0. Each
										// call must therefore leave bits outside its own channel
										// clear.
										result = thesimspool.packBits (dst, src, 0xFF0000, 0x8, 0x10)
										| thesimspool.packBits (dst, src, 0xFF00, 0x8, 0x8)
										| thesimspool.packBits (dst, src, 0xFF, 0x8, 0x0);
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.colorKeyed != 0) {
								// copy every source pixel that differs from the target's key color
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										// The comparison covers the whole int, top byte included,
										// so a pixel that matches the key only in color is still
										// copied.
										if (src != ((Entity)copy.refs [0]).values [0]) ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = src;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				} else if (ActorMotion.getSubtype(context) != 0) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								// source scaled by the target's alpha, then added with saturation
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = src & 0xFF00FF;
										short alpha = ActorMotion.getSubtype ((Entity)copy.refs [0]);
										// Red and blue are scaled in one multiply because their
										// 16-bit products cannot overlap. The masks clear the low
										// bit of each scaled channel: blue 0x80 with alpha 0x80
										// gives 0x4000, shifted to 0x40. The unsigned shift is
										// needed because red times alpha can reach 0xFE010000,
										// which sets the sign bit.
										result = ((src & 0xFF00) * alpha & 0xFE0000 | result * alpha & 0xFE00FE00) >>> 8;
										int channel = (result & 0xFF0000) + (dst & 0xFF0000);
										if ((channel & ~0xFF0000) != 0) channel = 0xFF0000;
										int other = (result & 0xFF00) + (dst & 0xFF00);
										if ((other & ~0xFF00) != 0) other = 0xFF00;
										channel = channel | other;
										other = (result & 0xFF) + (dst & 0xFF);
										if ((other & ~0xFF) != 0) other = 0xFF;
										channel = channel | other;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = channel;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.colorKeyed != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										if (src != ((Entity)copy.refs [0]).values [0]) {
											dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
											short alpha = ActorMotion.getSubtype ((Entity)copy.refs [0]);
											result = dst & 0xFF00FF;
											// The weights alpha and 255 - alpha sum to 255, so
											// each channel sum stays below 0x10000 and red and
											// blue can share one multiply. The >>> 8 keeps the
											// high byte of each 16-bit sum, so alpha 0x80 over a
											// black destination turns a 0xFF source channel into
											// 0x7F. Only color bits survive the masks, so the
											// written top byte is zero.
											int inverse = 255 - alpha;
											((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((dst & 0xFF00) * inverse
											+ (src & 0xFF00) * alpha & 0xFF0000
											| (src & 0xFF00FF) * alpha + result * inverse & ~0xFF00FF) >>> 8;
										}
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										short alpha = ActorMotion.getSubtype ((Entity)copy.refs [0]);
										result = src & 0xFF00FF;
										// Same weighting as the keyed branch above: alpha on the
										// source, 255 - alpha on the destination, applied to every
										// pixel.
										int inverse = 255 - alpha;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((src & 0xFF00) * alpha
										+ (dst & 0xFF00) * inverse & 0xFF0000
										| (dst & 0xFF00FF) * inverse + result * alpha & ~0xFF00FF) >>> 8;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				}
				break;
			case 36928:
				if (ActorMotion.getSubtype(context) == 0xFF) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								// keep the source alpha, take the color from the target
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									// The top byte comes from the source pixel and the low 24 bits
									// from the target's values[1], so every pixel in the area gets
									// the same color.
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]] & 0xFF000000
										| ((Entity)copy.refs [0]).values [1] & 0xFFFFFF;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.colorKeyed != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								// alpha blend using the source pixel's own alpha
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										// The unsigned shift keeps alpha in 0..255; a signed shift
										// would make pixels with the top bit set negative.
										int alpha = src >>> 24;
										// Alpha 0 leaves the destination untouched. Any other
										// alpha, 255 included, goes through the weighted sum, so
										// the written top byte is zero.
										if (alpha != 0) {
											int inverse = 255 - alpha;
											result = ((src & 0xFF00FF) * alpha + (dst & 0xFF00FF) * inverse & ~0xFF00FF
											| (src & 0xFF00) * alpha + (dst & 0xFF00) * inverse & 0xFF0000) >>> 8;
										} else result = dst;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				} else if (ActorMotion.getSubtype(context) != 0) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.colorKeyed != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								// alpha blend using the source alpha scaled by the target's alpha
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										// The target subtype times the source alpha, divided by
										// 256: 0x80 and 0xFF give 0x7F80 >>> 8 = 0x7F. A result of
										// 0 leaves the destination pixel unchanged.
										int alpha = ActorMotion.getSubtype ((Entity)copy.refs [0]) * (src >>> 24) >>> 8;
										if (alpha != 0) {
											int inverse = 255 - alpha;
											result = ((src & 0xFF00FF) * alpha + (dst & 0xFF00FF) * inverse & ~0xFF00FF
											| (src & 0xFF00) * alpha + (dst & 0xFF00) * inverse & 0xFF0000) >>> 8;
										} else result = dst;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				}
				break;
		}
	}
}

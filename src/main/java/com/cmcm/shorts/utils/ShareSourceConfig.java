/*
 * Maps a video source code and a share source code to the list of share targets for them, returned
 * as a ShareItems holding three index-aligned int arrays: channel type values, label string
 * resources and icon drawable resources. getShareTargets switches on videoSource. Most cases build
 * their lists inline, and some also branch on whether shareSource is 0 and on GlobalEnv region
 * checks. A run of cases instead calls applyCompactShareSet or applyExtendedShareSet to fill the
 * arrays, and unmatched video sources fall through to a three-entry fallback list. Each call
 * builds a new ShareItems with new arrays, so calls share no state.
 */
package com.cmcm.shorts.utils;

import com.cmcm.GlobalEnv;
import com.cmcm.shorts.R;

/**
 * Every member is static, so the class is used without an instance, and nothing in it reads or
 * calls members of ShareMgr.
 */
public class ShareSourceConfig extends ShareMgr{

    // Parallel arrays: share channel ids, label string ids and icon drawable ids.
    final static class ShareItems
    {
        /**
         * Left null by the constructor; getShareTargets assigns it on every path except case 524
         * with a nonzero shareSource.
         */
        public int[] types;
        /**
         * Holds R.string ids rather than text, so a reader resolves them through resources; its
         * length must equal types.length for index pairing to hold.
         */
        public int[] labelIds;
        /**
         * Holds R.drawable ids; several cases size this array by hand and fill it by index, which
         * keeps it the right length only if that size literal is updated with the other two
         * arrays.
         */
        public int[] iconIds;
    }

    /**
     * Overwrites all three fields with the seven-entry list used by cases 529 through 536, so it
     * needs no setup on a fresh ShareItems, and editing it changes all eight of those cases at
     * once.
     */
    private static void applyCompactShareSet(ShareItems items) {
        // Entries pair only by position: the nth type, label and icon form one entry, so adding or
        // removing an entry means doing it at the same index in all three arrays below.
        items.types = new int[]{	265,
        		267,
        		259,
        		257,
        		268,
        		261,
        		29};

        items.labelIds = new int[]{R.string.messenger, R.string.whatsapp,
        		R.string.share_dialog_copy_link,
        		R.string.twitter, R.string.wechat, R.string.snapchat,
                R.string.share_more
            };

        items.iconIds = new int[]{ R.drawable.share_messenger, R.drawable.share_whatsapp,
        		R.drawable.share_copy_link,
        		R.drawable.share_twitters, R.drawable.share_wechat, R.drawable.share_snapchat,
                R.drawable.share_more
            };
    }

    /**
     * Nine-entry list used by cases 537 and 544; it starts with the same six entries as
     * applyCompactShareSet, then adds the R.string.instagram entry (262) and the R.string.save
     * entry (32), and ends with the same 29 / share_more entry.
     */
    private static void applyExtendedShareSet(ShareItems items) {
        items.types = new int[]{ 265, 267,
            259,
            257, 268, 261,
            262, 32,
            29 
        };

        items.labelIds = new int[]{R.string.messenger, R.string.whatsapp, R.string.share_dialog_copy_link,
            R.string.twitter, R.string.wechat, R.string.snapchat, R.string.instagram,
            R.string.save,
            R.string.share_more };

        items.iconIds = new int[]{R.drawable.share_messenger, R.drawable.share_whatsapp,
        		R.drawable.share_copy_link,
            R.drawable.share_twitters, R.drawable.share_wechat, R.drawable.share_snapchat,
            R.drawable.share_instagram,
            R.drawable.shorts_post_save_icn,
            R.drawable.share_more };
    }

    /**
     * Returns a new ShareItems for the given pair; videoSource picks the case. shareSource matters
     * only in cases 513, 514, 518, 517, 524, 525 and 548, where 0 selects the longer list and any
     * other value a shorter one or, in 524, none. Region checks through GlobalEnv.getContext() run
     * only in the cases that test them, so those cases can give different lists for the same
     * arguments when the region results differ.
     */
    public static ShareItems getShareTargets(int videoSource, int shareSource) {

        // Created before the switch so that every return path, including the fallback after it,
        // hands back this same object.
        ShareItems items = new ShareItems();
        // Each case returns from inside its own block, so no case falls through into another
        // case's code; only the stacked labels 513, 514 and 518 share a block, and default breaks
        // out to the fallback.
        switch (videoSource) {
            case 513:
            case 514:
            case 518: {

                // Any nonzero shareSource, negative values included, takes the five-entry else
                // branch.
                if (shareSource == 0) {
                    // && short-circuits, so a later region check runs only when the earlier ones
                    // return false; the else branch is taken as soon as any one of the three
                    // checks returns true.
                    if (!GlobalEnv.isLineKikRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineWeChatRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineSecondaryRegion(GlobalEnv.getContext())) {
                        // Eleven entries; the region variant in the else branch holds the same
                        // eleven type values, only in a different order.
                        items.types = new int[] {262, 265, 30, 264, 257, 260, 267, 263, 266, 268, 261};

                        items.labelIds = new int[] {R.string.instagram, R.string.messenger, R.string.group,
                                R.string.kik, R.string.twitter, R.string.line, R.string.whatsapp, R.string.skype,
                                R.string.pinterest, R.string.wechat, R.string.snapchat};

                        items.iconIds = new int[] {R.drawable.share_instagram, R.drawable.share_messenger,
                                R.drawable.live_fam_share_ico, R.drawable.share_kiki, R.drawable.share_twitters,
                                R.drawable.icon_share_line, R.drawable.share_whatsapp, R.drawable.share_skype,
                                R.drawable.share_pinterest, R.drawable.share_wechat, R.drawable.share_snapchat};
                    } else {
                        // Same entries as above, with the R.string.line entry moved up to index 1
                        // and the R.string.messenger entry moved to index 3; labelIds and iconIds
                        // are reordered in the same way, and edits must keep that alignment.
                        items.types = new int[] {262, 260, 30, 265, 264, 257, 267, 263, 266, 268, 261};

                        items.labelIds = new int[] {R.string.instagram, R.string.line, R.string.group,
                                R.string.messenger, R.string.kik, R.string.twitter, R.string.whatsapp, R.string.skype,
                                R.string.pinterest, R.string.wechat, R.string.snapchat};

                        items.iconIds = new int[] {R.drawable.share_instagram, R.drawable.icon_share_line,
                                R.drawable.live_fam_share_ico, R.drawable.share_messenger, R.drawable.share_kiki,
                                R.drawable.share_twitters, R.drawable.share_whatsapp, R.drawable.share_skype,
                                R.drawable.share_pinterest, R.drawable.share_wechat, R.drawable.share_snapchat};
                    }
                }
                else{
                    // Five entries for any nonzero shareSource; case 517 uses an identical list.
                    items.types = new int[] {30, 256, 262, 257, 268};

                    items.labelIds = new int[] { R.string.group,
                            R.string.facebook, R.string.instagram,
                            R.string.twitter,R.string.wechat};
                    // Sized to 5 by hand and filled by index; a new entry here needs a larger size
                    // and one more assignment, or iconIds falls out of step with types.
                    items.iconIds = new int[5];
                    items.iconIds[0] = R.drawable.live_fam_share_ico;
                    items.iconIds[1] = R.drawable.share_facebook;
                    items.iconIds[2] = R.drawable.share_instagram;
                    items.iconIds[3] = R.drawable.share_twitters;
                    items.iconIds[4] = R.drawable.share_wechat;
                }
                return items;
            }

            // Mirrors the lists of 513 without their final R.string.snapchat entry, giving ten
            // entries instead of eleven for shareSource 0; the nonzero-shareSource list is
            // unchanged.
            case 517: {

                if (shareSource == 0) {
                    if (!GlobalEnv.isLineKikRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineWeChatRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineSecondaryRegion(GlobalEnv.getContext())) {
                        items.types = new int[] {262, 265, 30, 264, 257, 260, 267, 263, 266, 268};

                        items.labelIds = new int[] {R.string.instagram, R.string.messenger, R.string.group,
                                R.string.kik, R.string.twitter, R.string.line, R.string.whatsapp, R.string.skype,
                                R.string.pinterest, R.string.wechat};

                        items.iconIds = new int[] {R.drawable.share_instagram, R.drawable.share_messenger,
                                R.drawable.live_fam_share_ico, R.drawable.share_kiki, R.drawable.share_twitters,
                                R.drawable.icon_share_line, R.drawable.share_whatsapp, R.drawable.share_skype,
                                R.drawable.share_pinterest, R.drawable.share_wechat};
                    } else {
                        items.types = new int[] {262, 260, 30, 265, 264, 257, 267, 263, 266, 268};

                        items.labelIds = new int[] {R.string.instagram, R.string.line, R.string.group,
                                R.string.messenger, R.string.kik, R.string.twitter, R.string.whatsapp, R.string.skype,
                                R.string.pinterest, R.string.wechat};

                        // Filled by index as in case 513's else branch; the literal 10 must match
                        // the ten type values above.
                        items.iconIds = new int[10];
                        items.iconIds[0] = R.drawable.share_instagram;
                        items.iconIds[1] = R.drawable.icon_share_line;
                        items.iconIds[2] = R.drawable.live_fam_share_ico;
                        items.iconIds[3] = R.drawable.share_messenger;
                        items.iconIds[4] = R.drawable.share_kiki;
                        items.iconIds[5] = R.drawable.share_twitters;
                        items.iconIds[6] = R.drawable.share_whatsapp;
                        items.iconIds[7] = R.drawable.share_skype;
                        items.iconIds[8] = R.drawable.share_pinterest;
                        items.iconIds[9] = R.drawable.share_wechat;
                    }
                }
                else{
                    items.types = new int[] {30, 256, 262, 257, 268};

                    items.labelIds = new int[] { R.string.group,
                            R.string.facebook, R.string.instagram,
                            R.string.twitter,R.string.wechat};
                    items.iconIds = new int[5];
                    items.iconIds[0] = R.drawable.live_fam_share_ico;
                    items.iconIds[1] = R.drawable.share_facebook;
                    items.iconIds[2] = R.drawable.share_instagram;
                    items.iconIds[3] = R.drawable.share_twitters;
                    items.iconIds[4] = R.drawable.share_wechat;
                }
                return items;
            }

            // shareSource is ignored here. The region checks run in order with an early return, so
            // a context for which both isLineKikRegion and isLineWeChatRegion return true gets the
            // first list. isLineSecondaryRegion is not consulted, so it has no effect on this
            // case. All three lists use the *_alpha drawables rather than the share_* ones used
            // elsewhere.
            case 519: {
                if (GlobalEnv.isLineKikRegion(GlobalEnv.getContext())) {
                    items.types = new int[] {260, 257, 262, 265, 267, 264};

                    items.labelIds = new int[] {R.string.line, R.string.twitter, R.string.instagram,
                            R.string.messenger, R.string.whatsapp, R.string.kik};

                    items.iconIds = new int[] {R.drawable.line_alpha, R.drawable.twitter_alpha,
                            R.drawable.ins_alpha, R.drawable.message_alpha, R.drawable.whatsapp_alpha,
                            R.drawable.kiki_alpha};
                    return items;
                }
                if (GlobalEnv.isLineWeChatRegion(GlobalEnv.getContext())) {
                    items.types = new int[] {260, 265, 262, 268, 257, 267};

                    items.labelIds = new int[] {R.string.line, R.string.messenger, R.string.instagram,
                            R.string.wechat, R.string.twitter, R.string.whatsapp};

                    items.iconIds = new int[] {R.drawable.line_alpha, R.drawable.message_alpha,
                            R.drawable.ins_alpha, R.drawable.wechat_alpha, R.drawable.twitter_alpha,
                            R.drawable.whatsapp_alpha};
                    return items;
                }
                // Reached when neither region check matches; five entries, none of them the
                // R.string.line entry.
                items.types = new int[] {262, 265, 257, 267, 264};

                items.labelIds = new int[] {R.string.instagram, R.string.messenger, R.string.twitter,
                        R.string.whatsapp, R.string.kik};

                items.iconIds = new int[] {R.drawable.ins_alpha, R.drawable.message_alpha,
                        R.drawable.twitter_alpha, R.drawable.whatsapp_alpha, R.drawable.kiki_alpha};
                return items;
            }

            // Fixed nine-entry list with no shareSource or region branching.
            case 520: {
                items.types = new int[] {265, 262, 267, 264, 263, 257, 266, 268, 261};

                items.labelIds = new int[] {R.string.messenger, R.string.instagram, R.string.whatsapp,
                        R.string.kik, R.string.skype, R.string.twitter, R.string.pinterest, R.string.wechat,
                        R.string.snapchat};

                items.iconIds = new int[] {R.drawable.share_messenger, R.drawable.share_instagram,
                        R.drawable.share_whatsapp, R.drawable.share_kiki, R.drawable.share_skype,
                        R.drawable.share_twitters, R.drawable.share_pinterest, R.drawable.share_wechat,
                        R.drawable.share_snapchat};
                return items;
            }

            // Mixes icon sets: the instagram and twitter entries use video_end_* drawables, while
            // the others use share_* drawables or live_fam_share_ico.
            case 521: {
                items.types = new int[] {30, 262, 257, 265, 267, 264};

                items.labelIds = new int[] {R.string.group, R.string.instagram, R.string.twitter,
                        R.string.messenger, R.string.whatsapp, R.string.kik};

                items.iconIds = new int[] {R.drawable.live_fam_share_ico, R.drawable.video_end_ins_share,
                        R.drawable.video_end_tw_share, R.drawable.share_messenger, R.drawable.share_whatsapp,
                        R.drawable.share_kiki};
                return items;
            }

            // Four entries, the same for every shareSource and region.
            case 522: {
                items.types = new int[] {30, 257, 262, 268};

                items.labelIds = new int[] {R.string.group, R.string.twitter, R.string.instagram,
                        R.string.wechat};

                items.iconIds = new int[] {R.drawable.live_fam_share_ico, R.drawable.share_twitters,
                        R.drawable.share_instagram, R.drawable.share_wechat};
                return items;
            }

            // Ends with type 26 paired with R.string.save and shorts_post_save_icn; case 528 ends
            // with the same entry.
            case 523: {
                items.types = new int[] {262, 265, 264, 257, 267, 26};

                items.labelIds = new int[] {R.string.instagram, R.string.messenger, R.string.kik,
                        R.string.twitter, R.string.whatsapp, R.string.save};

                items.iconIds = new int[] {R.drawable.video_end_ins_share, R.drawable.share_messenger,
                        R.drawable.share_kiki, R.drawable.video_end_tw_share, R.drawable.share_whatsapp,
                        R.drawable.shorts_post_save_icn};
                return items;
            }

            // Only shareSource 0 fills the arrays here. Unlike cases 513 and 517, the two region
            // variants differ in content and not only in order.
            case 524: {
                if (shareSource == 0) {
                    if (!GlobalEnv.isLineKikRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineWeChatRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineSecondaryRegion(GlobalEnv.getContext())) {
                        // Eleven entries that include the R.string.snapchat and
                        // R.string.share_dialog_copy_link entries but no R.string.group entry,
                        // while the region list below has ten entries including R.string.group.
                        items.types = new int[] {262, 265, 257, 264, 267, 261, 268, 263, 266, 259, 260};

                        items.labelIds = new int[] {R.string.instagram, R.string.messenger, R.string.twitter,
                                R.string.kik, R.string.whatsapp, R.string.snapchat, R.string.wechat,
                                R.string.skype, R.string.pinterest, R.string.share_dialog_copy_link,
                                R.string.line};

                        items.iconIds = new int[] {R.drawable.share_instagram, R.drawable.share_messenger,
                                R.drawable.share_twitters, R.drawable.share_kiki, R.drawable.share_whatsapp,
                                R.drawable.share_snapchat, R.drawable.share_wechat, R.drawable.share_skype,
                                R.drawable.share_pinterest, R.drawable.share_copy_link,
                                R.drawable.icon_share_line};
                    } else {
                        // Identical to the region list of case 517, including the hand-sized
                        // iconIds.
                        items.types = new int[] {262, 260, 30, 265, 264, 257, 267, 263, 266, 268};

                        items.labelIds = new int[] {R.string.instagram, R.string.line, R.string.group,
                                R.string.messenger, R.string.kik, R.string.twitter, R.string.whatsapp,
                                R.string.skype, R.string.pinterest, R.string.wechat};

                        items.iconIds = new int[10];
                        items.iconIds[0] = R.drawable.share_instagram;
                        items.iconIds[1] = R.drawable.icon_share_line;
                        items.iconIds[2] = R.drawable.live_fam_share_ico;
                        items.iconIds[3] = R.drawable.share_messenger;
                        items.iconIds[4] = R.drawable.share_kiki;
                        items.iconIds[5] = R.drawable.share_twitters;
                        items.iconIds[6] = R.drawable.share_whatsapp;
                        items.iconIds[7] = R.drawable.share_skype;
                        items.iconIds[8] = R.drawable.share_pinterest;
                        items.iconIds[9] = R.drawable.share_wechat;
                    }
                }
                // Any other share source leaves all arrays unset.
                return items;
            }

            // Largest lists in the method: seventeen entries for shareSource 0 and four for any
            // other value.
            case 525: {
                if (shareSource == 0) {
                    if (!GlobalEnv.isLineKikRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineWeChatRegion(GlobalEnv.getContext())
                            && !GlobalEnv.isLineSecondaryRegion(GlobalEnv.getContext())) {
                        // The region variant below holds the same seventeen types, with the
                        // R.string.line entry moved from index 6 to index 3.
                        items.types = new int[] {35, 256, 262, 265, 264, 257, 260, 267, 263, 266, 268, 261,
                                28, 33, 34, 32, 29};

                        items.labelIds = new int[] {R.string.share_video_name, R.string.facebook,
                                R.string.instagram, R.string.messenger, R.string.kik, R.string.twitter,
                                R.string.line, R.string.whatsapp, R.string.skype, R.string.pinterest,
                                R.string.wechat, R.string.snapchat, R.string.message, R.string.share_youtube,
                                R.string.share_mouse, R.string.save, R.string.share_more};

                        items.iconIds = new int[] {R.drawable.share_video, R.drawable.share_facebook,
                                R.drawable.share_instagram, R.drawable.share_messenger, R.drawable.share_kiki,
                                R.drawable.share_twitters, R.drawable.icon_share_line,
                                R.drawable.share_whatsapp, R.drawable.share_skype, R.drawable.share_pinterest,
                                R.drawable.share_wechat, R.drawable.share_snapchat, R.drawable.share_msg,
                                R.drawable.share_youtube, R.drawable.share_muse_icon, R.drawable.share_down,
                                R.drawable.share_more};
                    } else {
                        items.types = new int[] {35, 256, 262, 260, 265, 264, 257, 267, 263, 266, 268, 261,
                                28, 33, 34, 32, 29};

                        items.labelIds = new int[] {R.string.share_video_name, R.string.facebook,
                                R.string.instagram, R.string.line, R.string.messenger, R.string.kik,
                                R.string.twitter, R.string.whatsapp, R.string.skype, R.string.pinterest,
                                R.string.wechat, R.string.snapchat, R.string.message, R.string.share_youtube,
                                R.string.share_mouse, R.string.save, R.string.share_more};

                        items.iconIds = new int[] {R.drawable.share_video, R.drawable.share_facebook,
                                R.drawable.share_instagram, R.drawable.icon_share_line,
                                R.drawable.share_messenger, R.drawable.share_kiki, R.drawable.share_twitters,
                                R.drawable.share_whatsapp, R.drawable.share_skype, R.drawable.share_pinterest,
                                R.drawable.share_wechat, R.drawable.share_snapchat, R.drawable.share_msg,
                                R.drawable.share_youtube, R.drawable.share_muse_icon, R.drawable.share_down,
                                R.drawable.share_more};
                    }
                }
                else{
                    // Same as the nonzero-shareSource list of case 513, minus its leading
                    // R.string.group entry.
                    items.types = new int[] {256, 262, 257, 268};

                    items.labelIds = new int[] {
                            R.string.facebook,R.string.instagram, R.string.twitter,R.string.wechat};

                    items.iconIds = new int[]{
                            R.drawable.share_facebook,
                            R.drawable.share_instagram,
                            R.drawable.share_twitters,
                            R.drawable.share_wechat
                    };
                }
                return items;
            }

            // Three entries regardless of shareSource.
            case 526: {
                items.types = new int[] {265, 257, 262};

                items.labelIds = new int[] {R.string.messenger, R.string.twitter, R.string.instagram};

                items.iconIds = new int[] {R.drawable.share_messenger, R.drawable.share_twitters,
                        R.drawable.share_instagram};
                return items;
            }

            // The first five entries of applyCompactShareSet, without its R.string.snapchat and
            // R.string.share_more entries.
            case 527: {
                items.types = new int[] {265, 267, 259, 257, 268};

                items.labelIds = new int[] {R.string.messenger, R.string.whatsapp,
                        R.string.share_dialog_copy_link, R.string.twitter, R.string.wechat};

                items.iconIds = new int[] {R.drawable.share_messenger, R.drawable.share_whatsapp,
                        R.drawable.share_copy_link, R.drawable.share_twitters, R.drawable.share_wechat};
                return items;
            }

            // A leading entry (27 with R.string.share_cheez) followed by the same types and labels
            // as case 523. Only the instagram icon differs: it is share_instagram here and
            // video_end_ins_share there.
            case 528: {
                items.types = new int[]{27,
                		262,
                		265,
                		264,
                		257,
                		267,
                		26
                };

                items.labelIds = new int[]{
                		R.string.share_cheez,
                		R.string.instagram,R.string.messenger,R.string.kik,R.string.twitter,
                		R.string.whatsapp,R.string.save	
                };

                items.iconIds = new int[]{ 
                		R.drawable.share_cheez_icn,
                		R.drawable.share_instagram,R.drawable.share_messenger,R.drawable.share_kiki,
                		R.drawable.video_end_tw_share,R.drawable.share_whatsapp,R.drawable.shorts_post_save_icn};

                return items;
            }
            
            // Cases 529 through 536 each return the compact set from their own block. Giving one
            // of them a different list means replacing its call rather than editing
            // applyCompactShareSet, which the other seven cases also use.
            case 529: {
                
                applyCompactShareSet(items);

                return items;
            }
            
            case 530: {
                
                applyCompactShareSet(items);

                return items;
            }
            case 531: {
                
                applyCompactShareSet(items);

                return items;
            }		
            
            case 532: {
                
                applyCompactShareSet(items);

                return items;
            }
            case 533: {
                applyCompactShareSet(items);
                return items;
            }
            case 534: {
                applyCompactShareSet(items);
                return items;
            }
            case 535: {
                applyCompactShareSet(items);
                return items;
            }
            case 536: {
                applyCompactShareSet(items);
                return items;
            }
            // Cases 537 and 544 share the extended set. Values 538 to 543 have no case and reach
            // the fallback list after the switch.
            case 537: {
            	applyExtendedShareSet(items);
                return items;
            }            
            case 544: {
            	applyExtendedShareSet(items);
                return items;
            }

			// Builds inline the same seven-entry lists that applyCompactShareSet produces, so a
			// change to that helper does not reach this case, and the two must be edited
			// separately to stay alike.
			case 545: {

				items.types = new int[] { 265,
						267,
						259,
						257,
						268,
						261,
						29 };

				items.labelIds = new int[] { R.string.messenger,
						R.string.whatsapp, R.string.share_dialog_copy_link,
						R.string.twitter, R.string.wechat, R.string.snapchat,
						R.string.share_more };

				items.iconIds = new int[] { R.drawable.share_messenger,
						R.drawable.share_whatsapp, R.drawable.share_copy_link,
						R.drawable.share_twitters, R.drawable.share_wechat,
						R.drawable.share_snapchat, R.drawable.share_more };

				return items;

			}

            // Two entries: type 268 with R.string.wechat and type 36 with
            // R.string.share_dialog_to_wechat_friends.
            case 546 : {

            	items.types = new int[]{268, 36};

                items.labelIds = new int[]{
                        R.string.wechat , R.string.share_dialog_to_wechat_friends};

                items.iconIds = new int[] { 
                        R.drawable.share_wechat , R.drawable.share_wechat_friend_circle};
            	return items;
            }
            
            // Eight entries ending with the copy-link entry (259) and the share_more entry (29),
            // with no shareSource or region branching.
            case 547 : {	
            	
                items.types = new int[]{265,264, 
            			257, 260, 267,
            			263,
            			259,29};

                items.labelIds = new int[]{
                        R.string.messenger, R.string.kik, R.string.twitter, R.string.line,
                        R.string.whatsapp,R.string.skype,
                        R.string.share_dialog_copy_link,R.string.share_more};
                
                items.iconIds = new int[]{ 
                		R.drawable.share_messenger, R.drawable.share_kiki,        		
            			R.drawable.share_twitters, R.drawable.icon_share_line, R.drawable.share_whatsapp,
            			R.drawable.share_skype,
                		R.drawable.share_copy_link,
                		R.drawable.share_more};

                return items;

            }

        	// For shareSource 0, builds a reordered version of case 525's seventeen-entry list
        	// with the R.string.facebook entry (256) replaced by an R.string.share_zalo entry
        	// (37). There is no region branching, and any other shareSource gets three entries.
        	case 548: {
        		if (shareSource == 0) {
        			items.types = new int[]{
        					35, 37,
	                    265, 28,
	                    257, 262,
	                    267, 264, 260,
	                    263, 266, 268,
	                    261,
	                    33, 34, 32, 29};

		            items.labelIds = new int[]{
		            		R.string.share_video_name, R.string.share_zalo,
		                    R.string.messenger, R.string.message, R.string.twitter,
		                    R.string.instagram,
		                    R.string.whatsapp, R.string.kik,  R.string.line, R.string.skype,
		                    R.string.pinterest, R.string.wechat,
		                    R.string.snapchat, R.string.share_youtube, R.string.share_mouse, R.string.save,
		                    R.string.share_more
		            };

		            items.iconIds = new int[]{
		                    R.drawable.share_video, R.drawable.share_zalo_icn,
		                    R.drawable.share_messenger, R.drawable.share_msg, R.drawable.share_twitters,
		                    R.drawable.share_instagram,
		                    R.drawable.share_whatsapp, R.drawable.share_kiki, R.drawable.icon_share_line,
		                    R.drawable.share_skype,
		                    R.drawable.share_pinterest, R.drawable.share_wechat,
		                    R.drawable.share_snapchat, R.drawable.share_youtube, R.drawable.share_muse_icon,
		                    R.drawable.share_down,
		                    R.drawable.share_more};
        		}
        		else{
        			items.types = new int[] {262, 257, 268};

        			items.labelIds = new int[] {R.string.instagram, R.string.twitter, R.string.wechat};

        			items.iconIds = new int[] {R.drawable.share_instagram, R.drawable.share_twitters,
        					R.drawable.share_wechat};
        		}
	            return items;
        	}

            // Like case 547 with a leading R.string.share_zalo entry (37) and without the
            // R.string.whatsapp entry, so it also has eight entries.
            case 549 : {	
            	
                items.types = new int[]{37, 265, 264, 
            			257, 260, 263,
            			259, 29};

                items.labelIds = new int[]{
                        R.string.share_zalo, R.string.messenger, R.string.kik, R.string.twitter,
                        R.string.line, R.string.skype,
                        R.string.share_dialog_copy_link, R.string.share_more};
                
                items.iconIds = new int[]{ 
                		R.drawable.share_zalo_icn, R.drawable.share_messenger, R.drawable.share_kiki,
            			R.drawable.share_twitters, R.drawable.icon_share_line, R.drawable.share_skype,
                		R.drawable.share_copy_link,
                		R.drawable.share_more};

                return items;

            }

            // Video sources with no case, including negative values and gaps such as 515, 516 and
            // 538 to 543, break out of the switch to the fallback below.
            default:
                break;
        }

        // The trailing comma after 257 is allowed in Java array initializers and adds no element,
        // so the fallback has three entries. For example, getShareTargets(540, 0) ends up here and
        // returns the instagram, facebook and twitter entries with video_end_* icons.
        items.types = new int[] { 262,
                256, 257,

        };

        items.labelIds = new int[] { R.string.instagram, R.string.facebook,
                R.string.twitter };

        items.iconIds = new int[] { R.drawable.video_end_ins_share,
                R.drawable.video_end_fb_share, R.drawable.video_end_tw_share };

        return items;
    }
    
}

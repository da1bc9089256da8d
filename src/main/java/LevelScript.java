/**
 * Holds the story flags and applies the scene changes each chapter needs, using a BattleScreen
 * stored by the constructor. setFlag marks a flag as set and starts the matching event on the
 * game, but only the first time. updateStage chooses a case from game.chapter. In that case it
 * tests flags and trigger boxes around the player, rewrites BattleScreen.npcData entries, and
 * moves NPCs to fixed places or off the map to x and y -100. The constructor must run before
 * either static method, because both read game.
 */
public final class LevelScript {
    /**
     * Static, so each new LevelScript replaces the game that both static methods use.
     */
    private static BattleScreen game;
    /**
     * One byte per story flag, indexes 0 to 35, where 1 means set; a larger index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] flags = new byte[36];
    
    public LevelScript(BattleScreen game) {
        this.game = game;
    }
    
    
    /**
     * The second argument becomes the eventId; for example, setFlag(8,8) with flags[8] at 0 sets
     * eventRunning, eventId 8 and flags[8] = 1, and any later call for flag 8 does nothing.
     */
    public static void setFlag(int flag, int delay) {
        if (flags[flag] == 0) {
            game.eventRunning = true;
            game.eventId = (byte) delay;
            flags[flag] = 1;
        }  
    }
    
    public static void updateStage() {
        // Chapters without a case leave the game unchanged.
        switch (game.chapter) {
        case 1:
            
            // The blocks run in order, so later flags overwrite earlier values: with flags 2 and 3
            // both set, npcData[0][4] ends at 4 and npcData[1][5] at 0. Setting flag 6 turns off
            // all four of these blocks.
            if (flags[2] == 1 && flags[6] != 1) {
                BattleScreen.npcData[0][4] = 3;
                BattleScreen.npcData[0][5] = 0;
                   
                BattleScreen.npcData[1][4] = 10;
                BattleScreen.npcData[1][5] = 3;
                BattleScreen.npcData[1][6] = 3;
            }
            if (flags[3] == 1 && flags[6] != 1) {
                BattleScreen.npcData[0][4] = 4;
                BattleScreen.npcData[1][5] = 0;
                BattleScreen.npcData[1][6] = 0;
                BattleScreen.npcData[2][4] = 13;
                BattleScreen.npcData[2][5] = 4;
                BattleScreen.npcData[2][6] = 4;
            }

            if (flags[4] == 1 && flags[6] != 1) {
                // The result depends on whether the first slot of actor 0's equipment is zero.
                if (game.actors[0].equipment[0][0] == 0) {
                    BattleScreen.npcData[2][5] = 0;
                    BattleScreen.npcData[2][6] = 0;
                } else {
                    BattleScreen.npcData[2][4] = 16;
                    BattleScreen.npcData[2][5] = 5;
                    BattleScreen.npcData[2][6] = 5;
                }
            }
            if (flags[5] == 1 && flags[6] != 1) {
                BattleScreen.npcData[2][5] = 0;
                BattleScreen.npcData[2][6] = 0;
                BattleScreen.npcData[0][5] = 6;
                BattleScreen.npcData[0][6] = 6;
            }
        	if (flags[16] == 1 && flags[21] == 0) {
                BattleScreen.npcData[0][4] = 29;
                BattleScreen.npcData[0][5] = 0;
                BattleScreen.npcData[0][6] = 0;
                // npc 7 leaves the map: both coordinates become -100.
                game.npcs[7].x = -100;
                game.npcs[7].y = game.npcs[7].x;
                return;
            }
            break;
        case 2:
	        // Walking into the 64 by 16 box at (304,384) starts event 8 once.
	        if (flags[8] != 1 && game.collidesWithPlayer(304,384,64,16)) {
	            setFlag(8,8);
	        }
	        // These positions are set again on every call while flag 8 is set, so NPCs 7 and 8
	        // stay in place and NPC 9 stays off the map.
	        if (flags[8] == 1) {
	            game.npcs[7].x = 304;
	            game.npcs[7].y = 704;
	            game.npcs[7].direction = 3;
	            game.npcs[8].x = 352;
	            game.npcs[8].y = 704;
	            game.npcs[8].direction = 2;
	            game.npcs[9].x = -100;
	            game.npcs[9].y = -100;
	            game.npcs[9].direction = 0;
	            
	            BattleScreen.npcData[7][4] = 27;
	            BattleScreen.npcData[8][4] = 27;
	        }
	        
	        // After flag 10 is set, the same box as event 8 starts event 11 once.
	        if (flags[10] == 1 && flags[11] != 1) {
	            if (game.collidesWithPlayer(304,384,64,16)) {
	            	setFlag(11,11);
	            	BattleScreen.npcData[0][5] = 0;
	            	BattleScreen.npcData[2][4] = 33;
	            }
	        }
        	break;
        case 6:
	        // This trigger only works after the chapter 2 event has set flag 8.
	        if (flags[9] != 1 && flags[8] == 1 && game.collidesWithPlayer(32,112,48,16)) {
	            setFlag(9,9);
	        }
	        if (flags[10] == 1) {
	            game.npcs[1].x = -100;
	            game.npcs[1].y = game.npcs[1].x;
	        }
        	break;
        case 9:
	        if (flags[14] != 1 && flags[13] == 1 && game.collidesWithPlayer(288,480,32,16)) {
	            setFlag(14,14);
	        }
	        break;
        case 10:
	        if (flags[17] != 1 && game.collidesWithPlayer(128,608,16,16)) {
	            setFlag(17,17);
	        }
	        if (flags[18] != 1 && game.collidesWithPlayer(592,272,64,16)) {
	            setFlag(18,18);
	        }
	        
	        // While flag 18 is set and flag 20 is not, encounters are paused, and the follow step
	        // runs only when no event is running and GameCanvas.state is 7.
	        if (flags[18] == 1 && flags[20] != 1) {
	        	game.encountersPaused = true;
	        	if (!game.eventRunning && GameCanvas.state == 7) {
	        		// followDelay counts calls between checks; when the two 16 by 8 boxes overlap,
	        		// it restarts at 30.
	        		if (game.followDelay > 0) {
	        			game.followDelay--;
	        		} else {
	        			// History is recorded before the overlap test, so it is updated on the
	        			// same call that may start event 19.
	        			game.recordHistory(game.actors[0], game.npcs[0]);
	        			if (SpriteDrawer.rectsIntersect(game.actors[0].x, game.actors[0].y, 16, 8, 
	        											game.npcs[0].x, game.npcs[0].y, 16, 8)) {
	        				game.followDelay = 30;
	            			game.eventRunning = true;
	            			game.eventId = 19;
	        			}
	        		}
	        	}
	        }
	        // When NPC 0 reaches the 48 by 16 box at (112,592), flag 20 is set, and the follow
	        // block above stops running from the next call.
	        if (flags[20] != 1 && SpriteDrawer.rectsIntersect(112, 592, 48, 16, 
														      game.npcs[0].x, game.npcs[0].y, 16, 8)) {
	            setFlag(20,20);
	        }
	        
        	if (flags[21] == 1) {
            	game.npcs[0].x = -100;
            	game.npcs[0].y = game.npcs[0].x;
	        	return;
	        }
        	break;
        case 11:
	        // There is no flag test here; once flags[33] is 1, setFlag ignores repeated hits.
	        if (game.collidesWithPlayer(416,368,32,16)) {
	            setFlag(33,33);
	        }
	        break;
        case 16:
            // Later blocks overwrite earlier ones: with flags 24 and 27 set and flag 25 clear,
            // npcData[1][5] is first set to 25 and then to 28.
            if (flags[24] == 1) {
                BattleScreen.npcData[0][5] = 0;
                BattleScreen.npcData[0][6] = 0;
            }
            if (flags[24] == 1 && flags[25] != 1) {
                BattleScreen.npcData[1][5] = 25;
                BattleScreen.npcData[1][6] = 25;
            }
            if (flags[25] == 1) {
                BattleScreen.npcData[1][5] = 0;
                BattleScreen.npcData[1][6] = 0;
            }
            
            if (flags[27] == 1) {
                BattleScreen.npcData[1][5] = 28;
                BattleScreen.npcData[1][6] = 28;
            }
            if (flags[28] == 1) {
                BattleScreen.npcData[1][5] = 0;
                BattleScreen.npcData[1][6] = 0;
            }
            if (flags[30] == 1 && flags[31] != 1) {
                BattleScreen.npcData[0][5] = 31;
                BattleScreen.npcData[0][6] = 31;
            }
            if (flags[31] == 1) {
                BattleScreen.npcData[0][5] = 0;
                BattleScreen.npcData[0][6] = 0;
            }
        	break;
        case 18:
        	// The flag test repeats the check inside setFlag but also skips the collision call
        	// once flag 26 is set.
        	if (flags[26] == 0 && game.collidesWithPlayer(144,192,64,16)) {
	            setFlag(26,26);
	        }
        	if (flags[27] == 1) {
            	game.npcs[0].x = -100;
            	game.npcs[0].y = game.npcs[0].x;
        		return;
        	}
        	break;
        case 23:
        	if (flags[29] == 0 && game.collidesWithPlayer(128,256,16,16)) {
	            setFlag(29,29);
	        }
        	if (flags[30] == 1) {
            	game.npcs[0].x = -100;
            	game.npcs[0].y = game.npcs[0].x;
        		return;
        	}
        	break;
        default:
        break;
        }                 
    }

}

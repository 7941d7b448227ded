/*
 * Lets the user build a list of player substitutions for a team, pairing a player on court with a
 * player on the bench. The six court views are filled from the lineup and the bench grid is built
 * from the roster. Each click runs through a small state machine that adds, completes or removes
 * an entry in substitutionList. After every change, setCourtUI and setBenchUI recompute which
 * views can be clicked. Postpone and Send copy the list into matchteam.requestSubstitutionList and
 * pop the back stack. When captain handling is on, the code also tracks whether a captain is still
 * on court and offers a dialog to pick a new one.
 */
package it.dataproject.esbench;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FragmentSubstitution extends Fragment {


	//region [ Initialisations ]

	PrefSingleton preferenze = PrefSingleton.getInstance();
	/**
	 * First court view; createBench copies its text size onto each bench view. It stays null when
	 * the lineup is empty, and the call that reads it then throws inside a try that ignores the
	 * exception.
	 */
	private ESPlayer genericPlayer;

	/**
	 * Pending substitutions in the order they were started. A view's selection value is its
	 * 1-based index in this list. While the state is SELECTED_PLAYER_ONCOURT or
	 * SELECTED_PLAYER_ONBENCH, the last entry is the half-built pair.
	 */
	private List<TSubstitution> substitutionList = new ArrayList<TSubstitution>();
	/**
	 * The list position of a court view indexes this list, and the list position of a bench view
	 * indexes currentRoster.
	 */
	private List<TPlayer> currentLineup = new ArrayList<TPlayer>();
	private List<TPlayer> currentRoster = new ArrayList<TPlayer>();
	/**
	 * View ids recorded when the views are created, so the two UI refresh methods can look each
	 * view up again.
	 */
	private List<Integer> arrayIdBenchView = new ArrayList<Integer>();
	private List<Integer> arrayIdCourtView = new ArrayList<Integer>();

	/**
	 * READY means no pair is in progress. ONCOURT means the last entry has a court player waiting
	 * for a bench player, and ONBENCH is the reverse. NO_MORE means the list has reached
	 * MAX_Substitution.
	 */
	final int SUBSTITUTION_READY = 0;
	final int SUBSTITUTION_SELECTED_PLAYER_ONCOURT = 1;
	final int SUBSTITUTION_SELECTED_PLAYER_ONBENCH = 2;
	final int SUBSTITUTION_NO_MORE = 3;

	private int SubstitutionState = SUBSTITUTION_READY;
	/**
	 * Cap on entries in substitutionList. initSubstitution recomputes it as the smaller of 6 and
	 * the substitutions the team has left.
	 */
	private int MAX_Substitution = 6;
	/**
	 * Number of the player who started the pair in progress, or empty when none is in progress.
	 * The enabling rules compare each player's fixed partner against it.
	 */
	private String selectedPlayer = "";

	// endregion [ Initialisations ]

	//region [ View ]
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_substitution, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// initSubstitution looks views up through the activity, so it runs here, once the layout
		// has been inflated and attached.
		super.onViewCreated(view, savedInstanceState);
		initSubstitution();
		VariabiliDiProgetto.currentTABACTIVEFromFragment = "FRAGMENT_SUBSTITUTION";
		getActivity().findViewById(R.id.config_app).setVisibility(View.GONE);
	}

	//endregion [ View ]

	//region [ Gestione Interfaccia ]

	public void initSubstitution() {
		// Order matters: createCourt reads the lineup loaded here and sets genericPlayer, which
		// createBench then reads for the bench text size.
		getCurrentLineup();
		createCourt();
		createBench();
		setupUI();
		disablePostponeAndSend();

		// region COMPILAZIONE MATCHTEAM.SUBSTITUTIONLIST
		VariabiliDiProgetto.matchteam.SubstitutionList.clear(); // pulisco tutta la lista

		// Example: a maximum of 6 with 4 already used leaves 2, so MAX_Substitution becomes 2.
		// With 1 used it stays at 6.
		int SubRimanenti = VariabiliDiProgetto.matchteam.getSubstitution_max() -VariabiliDiProgetto.matchteam.getSubstitution_used();
		MAX_Substitution = 6;

		if (SubRimanenti < MAX_Substitution) {
			MAX_Substitution = SubRimanenti;
		}

		// Any captain chosen in an earlier session is forgotten, both on matchteam and locally.
		VariabiliDiProgetto.matchteam.setNewCaptain("");
		newCaptain = "";

		// With an empty list this ends up disabling both buttons. It first runs the captain check,
		// which refreshes the captain badge and the captain button.
		enablePostponeAndSend();

		// endregion COMPILAZIONE MATCHTEAM.SUBSTITUTIONLIST
	}

	/**
	 * The lint suppression covers player1 being looked up twice, once for genericPlayer and once
	 * for its own setup.
	 */
	@SuppressLint("CutPasteId")
	private void createCourt() {
		// Cleared first so that a second call does not record duplicate ids.
		arrayIdCourtView.clear();
		TPlayer.RoleType ruolo;
		// A non-empty lineup must hold at least six players, because indices 0 to 5 are read
		// without checks. With fewer, List.get throws.
		if (currentLineup.size() > 0) {
			genericPlayer = (ESPlayer) getActivity().findViewById(R.id.player1);

			final ESPlayer player1 = (ESPlayer) getActivity().findViewById(R.id.player1);
			player1.setSelection(0);
			// The list position ties the view to its lineup index, which setCourtUI and
			// ClickPlayerOnCourt use to find the TPlayer.
			player1.setListPosition(0);
			player1.setText(currentLineup.get(0).getNumber());

			ruolo = currentLineup.get(0).getRole();
			// The captain badge appears for both the on-court captain and the team captain roles.
			player1.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);

			player1.setSelection(0);
			arrayIdCourtView.add(player1.getId());

			final ESPlayer player2 = (ESPlayer) getActivity().findViewById(R.id.player2);
			player2.setSelection(0);
			player2.setListPosition(1);
			player2.setText(currentLineup.get(1).getNumber());

			ruolo = currentLineup.get(1).getRole();
			player2.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);

			player2.setSelection(0);
			arrayIdCourtView.add(player2.getId());

			final ESPlayer player3 = (ESPlayer) getActivity().findViewById(R.id.player3);
			player3.setSelection(0);
			player3.setListPosition(2);
			player3.setText(currentLineup.get(2).getNumber());
			ruolo = currentLineup.get(2).getRole();

			player3.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);
			player3.setSelection(0);
			arrayIdCourtView.add(player3.getId());

			final ESPlayer player4 = (ESPlayer) getActivity().findViewById(R.id.player4);
			player4.setSelection(0);
			player4.setListPosition(3);
			player4.setText(currentLineup.get(3).getNumber());
			ruolo = currentLineup.get(3).getRole();

			player4.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);
			player4.setSelection(0);
			arrayIdCourtView.add(player4.getId());

			final ESPlayer player5 = (ESPlayer) getActivity().findViewById(R.id.player5);
			player5.setSelection(0);
			player5.setListPosition(4);
			player5.setText(currentLineup.get(4).getNumber());
			ruolo = currentLineup.get(4).getRole();

			player5.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);
			player5.setSelection(0);
			arrayIdCourtView.add(player5.getId());

			final ESPlayer player6 = (ESPlayer) getActivity().findViewById(R.id.player6);
			player6.setSelection(0);
			player6.setListPosition(5);
			player6.setText(currentLineup.get(5).getNumber());

			ruolo = currentLineup.get(5).getRole();
			player6.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);

			player6.setSelection(0);
			arrayIdCourtView.add(player6.getId());
		}
		// Clears any pending selection so that setCourtUI applies the idle enabling rules.
		selectedPlayer = "";
		setCourtUI();
	}

	/**
	 * Empties both the local list and the one kept on matchteam.
	 */
	private void deleteSubstitution() {
		substitutionList.clear();
		VariabiliDiProgetto.matchteam.SubstitutionList.clear();
	}

	private void getCurrentLineup() {
		currentLineup = VariabiliDiProgetto.matchteam.getListPlayerOnCourt();
	}

	/**
	 * Lays bench players out four per row in the GridLayout, building one ESPlayer per eligible
	 * roster player.
	 */
	private void createBench() {
		arrayIdBenchView.clear();
		GridLayout benchgrid = (GridLayout) getActivity().findViewById(R.id.player_onbench);
		benchgrid.removeAllViews();
		TPlayer.RoleType ruolo;
		// Pixels per dp. At a density of 2.0, the 100 dp tile size becomes 200 px.
		float pxPerDPI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getActivity().getResources().getDisplayMetrics());

		int row = 0;
		int col = 0;
		int w_player = 0;
		int h_player = 0;
		int m_player_bottom = 0;
		int m_player_right = 0;
		// Starts at -1 so that, after the increment at the top of the loop, counter equals the
		// roster index of the current player, including skipped players.
		int counter = -1;

		currentRoster = VariabiliDiProgetto.matchteam.PlayerList;
		for (TPlayer player : currentRoster) {
			counter++;
			// Rows after the first get a 10 dp top margin.
			if (row > 0) {
				m_player_bottom = Math.round(10 * pxPerDPI);
			} else {
				m_player_bottom = 0;
			}

			// Columns 0 to 2 get a 20 dp right margin; column 3, the last, gets none.
			if (col < 3) {
				m_player_right = Math.round(20 * pxPerDPI);
			} else {
				m_player_right = 0;
			}

			// Skips players whose court position is above 0, and skips every remaining player once
			// row reaches 2. The grid therefore shows at most eight players, in two rows of four.
			if (player.getPosition_on_court() > 0 || row > 1) {
				// player not on bench
			} else {
				ruolo = player.getRole();

				// Liberos are never offered on the bench.
				if ((ruolo == TPlayer.RoleType.LIBERO1) || (ruolo == TPlayer.RoleType.LIBERO2)) {
					// do not show libero on Bench
				} else {
					// player on bench
					GridLayout.LayoutParams lp_player = new GridLayout.LayoutParams();

					lp_player.topMargin = m_player_bottom;
					lp_player.rightMargin = m_player_right;
					w_player = Math.round(100 * pxPerDPI);
					h_player = Math.round(100 * pxPerDPI);
					lp_player.width = w_player;
					lp_player.height = h_player;
					lp_player.columnSpec = GridLayout.spec(col);
					lp_player.rowSpec = GridLayout.spec(row);

					ESPlayer esPlayer = new ESPlayer(getActivity());
					// The id comes from the roster index, not the bench slot. Roster indices 0 to
					// 13 map to fixed ids, and any other index yields 0.
					int idView = getIdPerViewRoster(counter);

					esPlayer.setId(idView);
					// The roster entry keeps the id of the view that shows it.
					player.setAssociated_viewID(idView);
					esPlayer.setText(player.getNumber());
					esPlayer.setCaptain(
							ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);

					// The roster index is stored so that setBenchUI and ClickPlayerOnBench can
					// fetch the TPlayer from currentRoster.
					esPlayer.setListPosition(counter);
					try {
						esPlayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, genericPlayer.getTextSize());
					} catch (Exception ignored) {
					}

					esPlayer.setTypeface(null, Typeface.BOLD);

					esPlayer.setGravity(Gravity.CENTER);

					esPlayer.setSelection(0);
					esPlayer.setOnCourt(false);

					benchgrid.addView(esPlayer, lp_player);

					arrayIdBenchView.add(esPlayer.getId());

					// Example: the fifth bench player placed wraps to column 0 of row 1.
					col++;
					if (col > 3) {
						col = 0;
						row++;
					}
				}
			}
		}
		selectedPlayer = "";
		setBenchUI();
	}

	/**
	 * Recomputes each bench view's selection number, colours and click listener from
	 * substitutionList, the state and the mode.
	 */
	private void setBenchUI() {
		// Runs first so the progress bar counts the pending entries.
		updateProgression();
		String sub_player;
		Boolean button_enabled;

		for (int i = 0; i < arrayIdBenchView.size(); i++) {
			ESPlayer esPlayer = (ESPlayer) getActivity().findViewById(arrayIdBenchView.get(i));
			TPlayer player = currentRoster.get(esPlayer.getListPosition());
			// The player's fixed partner number. It is empty when the player has none.
			sub_player = player.getSubstitute();
			esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayer));
			esPlayer.setSelection(0);
			// The view's selection becomes j+1 for the entry whose incoming number is this player.
			// If several entries match, the last one wins.
			for (int j = 0; j < substitutionList.size(); j++) {

				if (player.getNumber().equalsIgnoreCase(substitutionList.get(j).getNum_in())) {
					esPlayer.setSelection(j + 1);
				}
				// If the partner appears in an exceptional entry, sub_player is replaced with
				// "ES", and the "ES" check below then disables the view in normal mode.
				if ((sub_player.equalsIgnoreCase(substitutionList.get(j).getNum_out()))
						|| (sub_player.equalsIgnoreCase(substitutionList.get(j).getNum_in()))) {
					if (substitutionList.get(j).isExceptional()) {
						sub_player = "ES";
					}
				}
			}
			// region check if button is enabled
			button_enabled = true;
			// In normal mode, a player with a partner can be clicked only when the pending pair
			// was started by that partner, or when nothing is selected in READY or ONCOURT.
			// Example: bench 7 with partner 12 is enabled after court 12 is tapped, and disabled
			// after court 4 is tapped. Players without a partner stay enabled.
			if (!exceptional_substitution) {
				if (sub_player.length() > 0) {
					if (sub_player.contains("ES")) {
						button_enabled = false;
					}
					if (!sub_player.equalsIgnoreCase(selectedPlayer)) {
						button_enabled = false;
					}
					if ((selectedPlayer.length() <= 0) && !(sub_player.contains("ES"))) {
						if ((SubstitutionState == SUBSTITUTION_READY)
								|| (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONCOURT)) {
							button_enabled = true;
						}
					}
				}
			}

			// Views already in an entry stay clickable in READY so their entry can be cancelled.
			if (SubstitutionState == SUBSTITUTION_READY) {
				if (esPlayer.getSelection() >= 1) {
					button_enabled = true;
				}
			}

			// Once the cap is reached, only views already in an entry can be clicked, which lets
			// the user remove one.
			if (SubstitutionState == SUBSTITUTION_NO_MORE) {
				if (esPlayer.getSelection() >= 1) {
					button_enabled = true;
				} else {
					button_enabled = false;
				}
			}
			// endregion check if button is enabled

			if (button_enabled) {
				esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_player));
				esPlayer.setOnClickListener(ClickPlayerOnBench);

				esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayer));
			} else {
				esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_disabledplayer));
				// A null listener makes disabled views ignore clicks, beyond their grey look.
				esPlayer.setOnClickListener(null);
				esPlayer.setTextColor(getActivity().getResources().getColor(R.color.substitution_disabled));
			}
		}
	}

	/**
	 * Mirrors setBenchUI for the court views, except that a view's selection comes from entries
	 * whose outgoing number is this player.
	 */
	private void setCourtUI() {

		String sub_player;
		Boolean button_enabled;
		for (int i = 0; i < arrayIdCourtView.size(); i++) {
			ESPlayer esPlayer = (ESPlayer) getActivity().findViewById(arrayIdCourtView.get(i));

			TPlayer player = currentLineup.get(esPlayer.getListPosition());
			sub_player = player.getSubstitute();

			esPlayer.setSelection(0);
			esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayeroncourt));
			for (int j = 0; j < substitutionList.size(); j++) {
				if (player.getNumber().equalsIgnoreCase(substitutionList.get(j).getNum_out())) {
					esPlayer.setSelection(j + 1);
				}
				if ((sub_player.equalsIgnoreCase(substitutionList.get(j).getNum_out()))
						|| (sub_player.equalsIgnoreCase(substitutionList.get(j).getNum_in()))) {
					if (substitutionList.get(j).isExceptional()) {
						sub_player = "ES";
					}
				}
			}

			// region check if button is enabled

			button_enabled = true;

			if (!exceptional_substitution) {
				if (sub_player.length() > 0) {
					if (sub_player.contains("ES")) {
						button_enabled = false;
					}
					if (!sub_player.equalsIgnoreCase(selectedPlayer)) {
						button_enabled = false;
					}
					if ((selectedPlayer.length() <= 0) && !(sub_player.contains("ES"))) {
						if ((SubstitutionState == SUBSTITUTION_READY)
								|| (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONCOURT)) {
							button_enabled = true;
						}
					}
				}
			}

			if (SubstitutionState == SUBSTITUTION_READY) {
				if (esPlayer.getSelection() >= 1) {
					button_enabled = true;
				}
			}

			if (SubstitutionState == SUBSTITUTION_NO_MORE) {
				if (esPlayer.getSelection() >= 1) {
					button_enabled = true;
				} else {
					button_enabled = false;
				}
			}

			// endregion check if button is enabled

			if (button_enabled) {
				esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_player_oncourt));
				esPlayer.setOnClickListener(ClickPlayerOnCourt);
				esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayeroncourt));
			} else {
				esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_disabledplayer));
				esPlayer.setOnClickListener(null);
				esPlayer.setTextColor(getActivity().getResources().getColor(R.color.substitution_disabled));
			}
		}
	}

	/**
	 * Maps a roster index to one of 14 fixed view ids, and returns 0 for any other index.
	 */
	private int getIdPerViewRoster(int counter) {
		int resid;
		switch (counter) {
			case 0:
				resid = R.id.roster_1;
				break;
			case 1:
				resid = R.id.roster_2;
				break;
			case 2:
				resid = R.id.roster_3;
				break;
			case 3:
				resid = R.id.roster_4;
				break;
			case 4:
				resid = R.id.roster_5;
				break;
			case 5:
				resid = R.id.roster_6;
				break;
			case 6:
				resid = R.id.roster_7;
				break;
			case 7:
				resid = R.id.roster_8;
				break;
			case 8:
				resid = R.id.roster_9;
				break;
			case 9:
				resid = R.id.roster_10;
				break;
			case 10:
				resid = R.id.roster_11;
				break;
			case 11:
				resid = R.id.roster_12;
				break;
			case 12:
				resid = R.id.roster_13;
				break;
			case 13:
				resid = R.id.roster_14;
				break;
			default:
				resid = 0;
				break;
		}
		return resid;
	}

	/**
	 * Handles bench taps. A bench player already in an entry cancels that entry. Otherwise the tap
	 * completes a pair started on court, or starts a new pair, completing it at once when the
	 * player has a fixed partner.
	 */
	private View.OnClickListener ClickPlayerOnBench = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				int position = ((ESPlayer) view).getListPosition();
				int selezione = ((ESPlayer) view).getSelection();

				if (position >= 0) {
					TPlayer player = currentRoster.get(position);
					// A selection above 0 means this player is the incoming number of entry
					// selezione-1, and the tap removes that entry.
					if (selezione > 0) { // giocatore gia' in una sostituzione: la annullo
						boolean is_current_subs;
						// True when the removed entry is the last one, which is the pair in
						// progress if the state is SELECTED_PLAYER_ONCOURT or
						// SELECTED_PLAYER_ONBENCH.
						if (selezione == substitutionList.size()) {
							is_current_subs = true;
						} else {
							is_current_subs = false;
						}

						substitutionList.remove(selezione - 1);
						if ((SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONCOURT)
								|| (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONBENCH)) {
							// Removing the in-progress pair returns the state to READY. Removing
							// an earlier entry leaves the pending pair open, so the buttons stay
							// disabled. Later entries shift down one index and are renumbered on
							// the next refresh.
							if (is_current_subs) {
								SubstitutionState = SUBSTITUTION_READY;
								selectedPlayer = "";
								enablePostponeAndSend();
							} else {
								disablePostponeAndSend();
							}
						} else {
							SubstitutionState = SUBSTITUTION_READY;
							selectedPlayer = "";
							enablePostponeAndSend();
						}
						setCourtUI();
						setBenchUI();
					} else {
						// SE C'E' GIA' UNA SUBSTITUTION_SELECTED_PLAYER_ONBENCH IN CORSO TOLGO
						// LA SUBSTITUTION APPENA MESSA
						if (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONBENCH) {
							if (substitutionList.size() > 0) {
								substitutionList.remove(substitutionList.size() - 1);
							}
							SubstitutionState = SUBSTITUTION_READY;
							selectedPlayer = "";
							enablePostponeAndSend();
						}

						// AGGIUNGO UNA NUOVA SOSTITUZIONE SOLO SE NON HO RAGGIUNTO IL MASSIMO
						// O SE SONO IN ECCEZIONALE
						if ((SubstitutionState == SUBSTITUTION_READY)
								&& ((substitutionList.size() < MAX_Substitution) || exceptional_substitution)) {
							// AGGIUNGO UNA NUOVA SOSTITUZIONE AD OGNI CLICK
							substitutionList.add(new TSubstitution("", player.getNumber(), "",
									exceptional_substitution, player.getRole(), TPlayer.RoleType.NONE));
							selectedPlayer = player.getNumber();
							SubstitutionState = SUBSTITUTION_SELECTED_PLAYER_ONBENCH;
							disablePostponeAndSend();
							// SOSTITUZIONE NORMALE CON GIOCATORE GIA' ASSOCIATO: COMPLETO IN AUTOMATICO
							if (!exceptional_substitution) {
								if (player.getSubstitute().length() > 0) {
									if (!player.getSubstitute().contains("ES")) {

										substitutionList.remove(substitutionList.size() - 1);
										substitutionList.add(new TSubstitution("", player.getNumber(),
												player.getSubstitute(), exceptional_substitution,
												player.getRole(), getPlayerRole(player.getSubstitute())));
										SubstitutionState = SUBSTITUTION_SELECTED_PLAYER_ONCOURT;
									}
								}
							}

						}

						// COMPLETO LA SOSTITUZIONE SOLO SE E' STATO SCELTO IL
						// GIOCATORE IN CAMPO
						if (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONCOURT) {
							int j = substitutionList.size() - 1;
							TSubstitution sub = substitutionList.get(j);
							sub.setNum_in(player.getNumber());
							sub.setRoleIn(player.getRole());
							sub.setExceptional(exceptional_substitution);
							substitutionList.set(j, sub);
							SubstitutionState = SUBSTITUTION_READY;
							if (substitutionList.size() >= MAX_Substitution) {
								SubstitutionState = SUBSTITUTION_NO_MORE;
							}
							enablePostponeAndSend();
							selectedPlayer = "";
						}

						if (SubstitutionState == SUBSTITUTION_NO_MORE) {
							enablePostponeAndSend();
							selectedPlayer = "";
						}

						// Both panels are refreshed because the enabling rules on each side depend
						// on the list and the state.
						setBenchUI();
						setCourtUI();
					}
				}
			} catch (Exception ExeccezioneClickPlayerOnBench) {
			}
		}
	};

	/**
	 * Mirror of ClickPlayerOnBench for court taps: a court player starts or completes a pair on
	 * the outgoing side.
	 */
	private View.OnClickListener ClickPlayerOnCourt = new View.OnClickListener() {
		public void onClick(View view) {
			try {

				int position = ((ESPlayer) view).getListPosition();
				int selezione = ((ESPlayer) view).getSelection();

				if (position >= 0) {
					TPlayer player = currentLineup.get(position);
					if (selezione > 0) { // giocatore gia' in una sostituzione: la annullo
						boolean is_current_subs;
						if (selezione == substitutionList.size()) {
							is_current_subs = true;
						} else {
							is_current_subs = false;
						}
						substitutionList.remove(selezione - 1);
						if ((SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONCOURT)
								|| (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONBENCH)) {
							if (is_current_subs) {
								SubstitutionState = SUBSTITUTION_READY;
								selectedPlayer = "";
								enablePostponeAndSend();
							} else {
								disablePostponeAndSend();
							}
						} else {
							SubstitutionState = SUBSTITUTION_READY;
							selectedPlayer = "";
							enablePostponeAndSend();
						}
						setCourtUI();
						setBenchUI();
					} else {
						// SE C'E' GIA' UNA SUBSTITUTION_SELECTED_PLAYER_ONCOURT IN CORSO TOLGO
						// LA SUBSTITUTION APPENA MESSA
						if (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONCOURT) {
							if (substitutionList.size() > 0) {
								substitutionList.remove(substitutionList.size() - 1);
							}
							SubstitutionState = SUBSTITUTION_READY;
							selectedPlayer = "";
							enablePostponeAndSend();
						}

						// AGGIUNGO UNA NUOVA SOSTITUZIONE SOLO SE NON HO RAGGIUNTO IL MASSIMO
						// O SE SONO IN ECCEZIONALE
						if ((SubstitutionState == SUBSTITUTION_READY)
								&& ((substitutionList.size() < MAX_Substitution) || exceptional_substitution)) {
							// The court player fills only the outgoing side. The incoming side
							// stays empty until a bench player is tapped.
							substitutionList.add(new TSubstitution("", "", player.getNumber(),
									exceptional_substitution, TPlayer.RoleType.NONE, player.getRole()));
							selectedPlayer = player.getNumber();
							SubstitutionState = SUBSTITUTION_SELECTED_PLAYER_ONCOURT;
							disablePostponeAndSend();
							// SOSTITUZIONE NORMALE CON GIOCATORE GIA' ASSOCIATO: COMPLETO IN AUTOMATICO
							if (!exceptional_substitution) {
								if (player.getSubstitute().length() > 0) {
									if (!player.getSubstitute().contains("ES")) {
										// The fixed partner becomes the incoming player. The state
										// is set to ONBENCH with no selection, so the completion
										// block below closes the pair in this same click.
										substitutionList.remove(substitutionList.size() - 1);
										substitutionList.add(new TSubstitution("", player.getSubstitute(),
												player.getNumber(), exceptional_substitution,
												getPlayerRole(player.getSubstitute()), player.getRole()));
										SubstitutionState = SUBSTITUTION_SELECTED_PLAYER_ONBENCH;
										selectedPlayer = "";
									}
								}
							}
						}

						// COMPLETO LA SOSTITUZIONE SOLO SE E' STATO SCELTO IL
						// GIOCATORE IN PANCHINA
						if (SubstitutionState == SUBSTITUTION_SELECTED_PLAYER_ONBENCH) {
							// Fills the outgoing side of the last entry, completing a pair started
							// on the bench.
							int j = substitutionList.size() - 1;
							TSubstitution sub = substitutionList.get(j);
							sub.setNum_out(player.getNumber());
							sub.setRoleOut(player.getRole());
							sub.setExceptional(exceptional_substitution);
							substitutionList.set(j, sub);
							SubstitutionState = SUBSTITUTION_READY;
							if (substitutionList.size() >= MAX_Substitution) {
								SubstitutionState = SUBSTITUTION_NO_MORE;
							}
							selectedPlayer = "";
							enablePostponeAndSend();
						}

						if (SubstitutionState == SUBSTITUTION_NO_MORE) {
							enablePostponeAndSend();
							selectedPlayer = "";
						}

						setCourtUI();
						setBenchUI();
					}
				}
			} catch (Exception ExceptionOnClickPlayer) {
			}
		}
	};

	/**
	 * Finds a roster player by exact number match and returns the role. It returns NONE when no
	 * number matches.
	 */
	protected TPlayer.RoleType getPlayerRole(String substitute) {
		for (TPlayer player : currentRoster) {
			if (player.getNumber().equals(substitute)) {
				return player.getRole();
			}
		}
		return TPlayer.RoleType.NONE;
	}

	/**
	 * Wires the four action buttons to one dispatcher and sets the Send label, then draws the
	 * progress bar with substitutions already used.
	 */
	private void setupUI() {


		TextView button;
		button = (TextView) getActivity().findViewById(R.id.but_Cancel);
		button.setOnClickListener(listnerOperativeButton);

		button = (TextView) getActivity().findViewById(R.id.but_Postpone);
		button.setOnClickListener(listnerOperativeButton);

		button = (TextView) getActivity().findViewById(R.id.but_Send);
		button.setOnClickListener(listnerOperativeButton);

		// During a rally, the Send button carries the postpone label.
		if (VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_RALLY)) {
			button.setText(getActivity().getResources().getString(R.string.but_postpone));
		} else {
			button.setText(getActivity().getResources().getString(R.string.but_send));
		}

		button = (TextView) getActivity().findViewById(R.id.but_Exceptional);
		button.setOnClickListener(listnerOperativeButton);
		// The exceptional-mode toggle starts hidden.
		button.setVisibility(View.INVISIBLE);

		ESProgress progress = (ESProgress) getActivity().findViewById(R.id.prg_Substitution);
		progress.setProgress(VariabiliDiProgetto.matchteam.getSubstitution_used());
		progress.setProgressUpdate(VariabiliDiProgetto.matchteam.getSubstitution_used());
	}

	/**
	 * Routes each action button to its handler by view id.
	 */
	private View.OnClickListener listnerOperativeButton = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.but_Send:
					sendSubs();
					break;
				case R.id.but_Cancel:
					cancelSubs();
					break;
				case R.id.but_Postpone:
					postponeSubs();
					break;
				case R.id.but_Exceptional:
					pressExceptionalSubstitution();
					break;
				default: {
					break;
				}
			}
		}
	};

	/**
	 * The bar shows substitutions already used plus those pending. Example: 3 used and 2 in the
	 * list show an update value of 5.
	 */
	private void updateProgression() {
		ESProgress progress = (ESProgress) getActivity().findViewById(R.id.prg_Substitution);
		progress.setProgress(VariabiliDiProgetto.matchteam.getSubstitution_used());
		progress.setProgressUpdate(VariabiliDiProgetto.matchteam.getSubstitution_used() + substitutionList.size());
		progress.setContent(VariabiliDiProgetto.matchteam.getSubstitution_recap());
	}

	/**
	 * Enables Postpone and Send only if a captain is on court or a new one was chosen, the list is
	 * non-empty, and every entry has both numbers. Example: an entry with 12 in and nothing out
	 * keeps both disabled.
	 */
	private void enablePostponeAndSend() {

		// Runs first because it sets capitanoInCampo and may clear newCaptain, which the test
		// below reads.
		verificaCapitanoInCampo();
		if (capitanoInCampo || newCaptain.length() > 0) {
			if (substitutionList.size() > 0) {
				for (int j = 0; j < substitutionList.size(); j++) {
					if (substitutionList.get(j).getNum_in().length() < 1 || substitutionList.get(j).getNum_out().length() < 1) {
						disablePostponeAndSend();
						return;
					}
				}

				TextView button;

				button = (TextView) getActivity().findViewById(R.id.but_Postpone);
				button.setOnClickListener(listnerOperativeButton);
				button.setBackground(getActivity().getResources().getDrawable(R.drawable.send_button));

				button = (TextView) getActivity().findViewById(R.id.but_Send);
				button.setOnClickListener(listnerOperativeButton);
				button.setBackground(getActivity().getResources().getDrawable(R.drawable.postpone_button));
			} else {
				disablePostponeAndSend();
			}
		} else {
			disablePostponeAndSend();
		}
	}

	/**
	 * Works out whether a captain will still be on court once the pending substitutions are
	 * applied, then refreshes the new-captain badge and the captain button.
	 */
	private void verificaCapitanoInCampo() {
		if (VariabiliDiProgetto.gestioneCapitano) {
			String n_capitano = "";
			TPlayer.RoleType ruolo;

			// Finds the captain's number in the lineup; if several players match, the last one is
			// kept.
			for (TPlayer player : currentLineup) {
				ruolo = player.getRole();
				if (ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN) {
					n_capitano = player.getNumber();
				}
			}
			// segue cercando sostituzioni che hanno coinvolto il capitano
			if (n_capitano.length() > 0) {
				for (TSubstitution sostituzione : substitutionList) {
					// When the captain goes out, captaincy carries over only if the incoming
					// player's role is team captain. Example: captain 5 out and 9 in with role
					// NONE leaves no captain, so the captain button is shown.
					if (sostituzione.getNum_out().equals(n_capitano)) { // se lo tolgo dal campo...guardo chi
						// entra al suo posto
						ruolo = sostituzione.getRoleIn();
						if (ruolo == TPlayer.RoleType.TEAM_CAPTAIN) { // se ho capitano al suo posto, allora e' rimasto
							// capitano
							n_capitano = sostituzione.getNum_in();
						} else {
							n_capitano = "";
						}
					}
				}
			}

			capitanoInCampo = (n_capitano.length() > 0);

			if (capitanoInCampo) {
				newCaptain = "";
				updateCaptainOnCourt();
			} else {
				// A chosen new captain stays valid if they are in the lineup or come in through an
				// entry, unless the first entry that names them takes them out. Example: new
				// captain 3 in the lineup, with an entry taking 3 out, is cleared.
				if (newCaptain.length() > 0) { // Se ho già posto un nuovo capitano, devo verificare che non sia stato
					// tolto

					boolean found = false;
					for (TPlayer player : currentLineup) {
						if (player.getNumber().equals(newCaptain)) {
							found = true;
							break;
						}
					}

					for (TSubstitution sostituzione : substitutionList) {
						if (sostituzione.getNum_in().equals(newCaptain)) {
							found = true;
							break;
						}

						if (sostituzione.getNum_out().equals(newCaptain)) {
							found = false;
							break;
						}
					}

					if (!found) {
						newCaptain = "";
					}
				}
				updateCaptainOnCourt();
			}
			ShowButtonCaptain();
		} else {
			// With captain handling off, the captain test never blocks the buttons.
			capitanoInCampo = true;
		}
	}

	/**
	 * Shows the chosen new captain's number, and hides the badge when none is chosen.
	 */
	private void updateCaptainOnCourt() {
		ESPlayer nuovoCapitano = (ESPlayer) getActivity().findViewById(R.id.newCaptain);
		nuovoCapitano.setText(newCaptain);

		if (newCaptain.length() > 0) {
			nuovoCapitano.setVisibility(View.VISIBLE);
		} else {
			nuovoCapitano.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clearing the listeners stops clicks as well as greying the buttons.
	 */
	private void disablePostponeAndSend() {
		TextView button;
		button = (TextView) getActivity().findViewById(R.id.but_Postpone);
		button.setOnClickListener(null);

		button.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));

		button = (TextView) getActivity().findViewById(R.id.but_Send);
		button.setOnClickListener(null);

		button.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));
	}

	/**
	 * Toggles exceptional mode, relabels the toggle and the title, and refreshes both panels,
	 * since the enabling rules depend on the mode. Entries already completed keep the flag they
	 * were given.
	 */
	protected void pressExceptionalSubstitution() {
		exceptional_substitution = !exceptional_substitution;

		TextView button = (TextView) getActivity().findViewById(R.id.but_Exceptional);
		TextView tw;

		if (exceptional_substitution) {
			button.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button));
			button.setText(getActivity().getResources().getString(R.string.but_normal));
			tw = (TextView) getActivity().findViewById(R.id.title_substitution);
			tw.setText(getActivity().getResources().getString(R.string.but_exceptional));
			tw.setTextColor(getActivity().getResources().getColor(R.color.but_exceptional));
		} else {
			button.setBackground(getActivity().getResources().getDrawable(R.drawable.exceptional_button));
			button.setText(getActivity().getResources().getString(R.string.but_exceptional));
			tw = (TextView) getActivity().findViewById(R.id.title_substitution);
			tw.setText(getActivity().getResources().getString(R.string.substitution));
			tw.setTextColor(getActivity().getResources().getColor(R.color.substitution_text));
		}

		setCourtUI();
		setBenchUI();
	}

	/**
	 * Result of the last captain check. It is false until verificaCapitanoInCampo first runs.
	 */
	boolean capitanoInCampo = false;
	private Dialog captain_frame = null;

	/**
	 * Hands the pending list to matchteam without asking for it to be sent now. A new captain is
	 * written only when one was chosen.
	 */
	protected void postponeSubs() {
		if (newCaptain.length() > 0) {
			VariabiliDiProgetto.matchteam.setNewCaptain(newCaptain);
		}

		VariabiliDiProgetto.sendSubstitution = false;
		VariabiliDiProgetto.matchteam.requestSubstitutionList.clear();
		for (TSubstitution subs : substitutionList) {
			VariabiliDiProgetto.matchteam.requestSubstitutionList.add(subs);
		}
		getActivity().getSupportFragmentManager().popBackStackImmediate();

	}

	protected void sendSubs() {
		if (newCaptain.length() > 0) { // inserisco il nuovo capitano
			VariabiliDiProgetto.matchteam.setNewCaptain(newCaptain);
		}
		// Sending is flagged only when the match status is MS_SET; otherwise this behaves like
		// postpone.
		VariabiliDiProgetto.sendSubstitution = VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET);
		VariabiliDiProgetto.matchteam.requestSubstitutionList.clear();
		for (TSubstitution subs : substitutionList) {
			VariabiliDiProgetto.matchteam.requestSubstitutionList.add(subs);
		}
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	/**
	 * Drops all pending entries and leaves; the request list on matchteam is left as it was.
	 */
	protected void cancelSubs() {
		deleteSubstitution();
		VariabiliDiProgetto.sendSubstitution = false;
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	/**
	 * Shows the captain button only when no captain will be on court. A new click listener is
	 * attached on each call.
	 */
	private void ShowButtonCaptain() {
		TextView img_captain = (TextView) getActivity().findViewById(R.id.but_Captain);
		if (!capitanoInCampo) {
			img_captain.setVisibility(View.VISIBLE);
		} else {
			img_captain.setVisibility(View.INVISIBLE);
		}

		img_captain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowSceltaCaptain();
			}
		});
	}

	/**
	 * Builds a fresh dialog each time, filled with the lineup as it will be after the pending
	 * substitutions.
	 */
	private void ShowSceltaCaptain() {
		synchronized (this) {
			Toast.makeText(getActivity(), "Seleziono capitano", Toast.LENGTH_SHORT).show();
			// region setup alert captain
			captain_frame = new Dialog(getActivity());
			captain_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
			captain_frame.setContentView(R.layout.select_captain_sub);
			captain_frame.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// endregion setup alert captain
			LoadPlayers_Captain();

			TextView but_cancel = (TextView) captain_frame.findViewById(R.id.but_Cancel_captain);
			but_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					captain_frame.dismiss();
				}
			});
			captain_frame.show();
		}
	}

	/**
	 * Fills up to six dialog slots, one per lineup player. Tapping a slot takes its label as the
	 * new captain and rechecks the action buttons.
	 */
	private void LoadPlayers_Captain() {

		for (int i = 0; i < currentLineup.size(); i++) {
			ESPlayer player = null;
			switch (i) {
				case 0:
					player = (ESPlayer) captain_frame.findViewById(R.id.captain_player1);
					break;
				case 1:
					player = (ESPlayer) captain_frame.findViewById(R.id.captain_player2);
					break;
				case 2:
					player = (ESPlayer) captain_frame.findViewById(R.id.captain_player3);
					break;
				case 3:
					player = (ESPlayer) captain_frame.findViewById(R.id.captain_player4);
					break;
				case 4:
					player = (ESPlayer) captain_frame.findViewById(R.id.captain_player5);
					break;
				case 5:
					player = (ESPlayer) captain_frame.findViewById(R.id.captain_player6);
					break;
			}
			if (player != null) {
				player.setSelection(0);

				// The listener is set before the libero check below, which removes it again for
				// players replaced by the libero.
				player.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newCaptain = ((ESPlayer) v).getText().toString();
						captain_frame.dismiss();
						updateCaptainOnCourt();
						enablePostponeAndSend();
					}
				});

				// The label shows the incoming player when a pending entry takes this lineup
				// player out. Example: lineup 5 with an entry 5 out and 9 in shows 9.
				String numero = currentLineup.get(i).getNumber();
				for (TSubstitution sostituzione : substitutionList) {
					if (sostituzione.getNum_out().equals(numero)) {
						numero = sostituzione.getNum_in();
						break;
					}
				}
				player.setText(numero);

				if (currentLineup.get(i).isSubsByLibero()) { // verifica se devo disattivare/attivare scelta
					player.setOnClickListener(null);
					player.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_disabledplayer));
					player.setTextColor(getActivity().getResources().getColor(R.color.numplayerdisabled));
				} else {
					player.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_player_oncourt));
					player.setTextColor(getActivity().getResources().getColor(R.color.numplayeroncourt));
				}
			}
		}
	}

	/**
	 * Number picked in the captain dialog. It is empty when no new captain is chosen.
	 */
	private String newCaptain = "";
	private String oldCaptain = "";

	/**
	 * In exceptional mode, the fixed-partner rules are skipped and no cap check is made when
	 * starting a new pair.
	 */
	private boolean exceptional_substitution = false;

	//endregion [ Gestione Interfaccia ]
}

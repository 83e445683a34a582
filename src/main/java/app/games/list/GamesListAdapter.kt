/*
 * Holds the rows as a read-only list that addGame and removeGame replace and updateGame edits in
 * place. Each change is followed by the matching RecyclerView notify call for the affected
 * position, so the list and the notifications stay in step. Rows are found by gameId.
 * onBindViewHolder redraws the tag, alpha and the three labels from the item each time a holder is
 * bound.
 */
package app.games.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.brivirex.billiards.R
import com.brivirex.billiards.core.network.GameSetup
import com.brivirex.billiards.core.network.PlayerInfo
import java.util.Locale

/**
 * The lobby's games: one row per game with the host's name and country, a password mark, the
 * joined state and the setup. A row's view carries its gameId as its tag; a tap hands the id to
 * [onItemClick] while [itemsEnabled].
 */
class GamesListAdapter(context: Context, @JvmField val onItemClick: (String) -> Unit) :
    RecyclerView.Adapter<GamesListAdapter.Holder>() {

    /**
     * joined and requesting are mutable so updateGame can change them on the shared object; every
     * other field stays as the row was created.
     */
    class Item(
        val gameId: String,
        val timestamp: Long,
        val hostInfo: PlayerInfo,
        val gameSetup: GameSetup,
        val passwordLength: Int,
        var joined: Boolean,
        var requesting: Boolean,
    )

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val inflater = LayoutInflater.from(context)

    @JvmField var itemsEnabled = true

    /**
     * addGame and removeGame reassign this list rather than mutating it; code that assigns it
     * directly must notify the adapter itself, since the setter does not.
     */
    var items: List<Item> = emptyList()

    fun addGame(item: Item) {
        items = items + item
        // The new item is last, so its position is size - 1; adding to a list of 3 notifies
        // position 3.
        notifyItemInserted(items.size - 1)
    }

    fun removeGame(gameId: String) {
        // A gameId that is not in the list makes this call a no-op.
        val index = items.indexOfFirst { it.gameId == gameId }
        if (index < 0) return
        // Filtering by position, not by id, removes only the first row of any duplicate gameId.
        items = items.filterIndexed { i, _ -> i != index }
        notifyItemRemoved(index)
    }

    fun updateGame(gameId: String, joined: Boolean, requesting: Boolean) {
        val index = items.indexOfFirst { it.gameId == gameId }
        if (index < 0) return
        // Both flags are written on the existing Item before only that row is rebound.
        items[index].joined = joined
        items[index].requesting = requesting
        notifyItemChanged(index)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflater.inflate(R.layout.item_games_list, parent, false).apply {
            // One listener per holder is enough, because the row's game is read from the view's
            // tag, which changes on each bind.
            setOnClickListener(TagClickListener(this@GamesListAdapter))
        })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Reset on every bind because holders are recycled; without this a tap could report the
        // previous row's game.
        holder.itemView.tag = item.gameId
        // A joined or pending row is drawn at half opacity, any other row at full opacity.
        holder.itemView.alpha = if (item.joined || item.requesting) 0.5f else 1f
        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewPlayer1).text =
            "${item.hostInfo.name} (${item.hostInfo.country.uppercase(Locale.US)})"
        // joined takes precedence over the password mark; an unjoined game with no password shows
        // an empty label.
        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewPassword).text = when {
            item.joined -> "joined"
            item.passwordLength > 0 -> "password"
            else -> ""
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewGameSetup).text = item.gameSetup.toString()
    }
}

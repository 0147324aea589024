package app.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.unitvpro.RetroGame
import com.unitvpro.mobile.R

class PosterHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(title: String, image: String?) {
        itemView.findViewById<TextView>(R.id.tv_title).text = title
        val poster = itemView.findViewById<ImageView>(R.id.iv_poster)
        Glide.with(poster).load(image).placeholder(R.drawable.uni_logo).into(poster)
    }
}

private fun inflatePoster(parent: ViewGroup) =
    PosterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

/** Poster and title of each item; view type 0 is a carousel page, which fills the pager. */
open class ItemAdapter(private val items: List<Item>, private val onClick: (Item) -> Unit, private val viewType: Int) :
    RecyclerView.Adapter<PosterHolder>() {
    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterHolder {
        val holder = inflatePoster(parent)
        if (viewType == 0) holder.itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return holder
    }

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val item = items[position]
        holder.bind(item.title, item.image)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

class FootballAdapter(items: List<Item>, onClick: (Item) -> Unit) : ItemAdapter(items, onClick, 12)

/** Text chips; a tap moves the selection. */
class CategoryAdapter(private val names: List<String>, private var selected: Int, private val onSelect: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = names.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context, null, 0, R.style.Toggle)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chip = holder.itemView as TextView
        chip.text = names[position]
        chip.isSelected = position == selected
        chip.setOnClickListener {
            selected = holder.bindingAdapterPosition
            notifyDataSetChanged()
            onSelect(selected)
        }
    }
}

class RetroGameAdapter(private val onClick: (RetroGame) -> Unit, private val onLongClick: (RetroGame) -> Unit) :
    RecyclerView.Adapter<PosterHolder>() {
    var games: List<RetroGame> = emptyList()

    override fun getItemCount() = games.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflatePoster(parent)

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val game = games[position]
        holder.bind(game.nome, game.imagem)
        holder.itemView.setOnClickListener { onClick(game) }
        holder.itemView.setOnLongClickListener { onLongClick(game); true }
    }
}
